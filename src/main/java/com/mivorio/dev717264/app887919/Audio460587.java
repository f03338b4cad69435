/*
 * Runs a playlist screen: it builds or loads a playlist, shows it in a RecyclerView and controls
 * playback through a bound AudioService, while a bound AudioCacheService tracks each track's
 * download and play state. Commands go out as service intents and calls (play, pause, next,
 * download, set ringtone), and results come back as local broadcasts that the inner receivers turn
 * into seek bar, clock, title, button and list updates. Both services are bound and the receivers
 * registered in onStart, and all of them are released in onStop. Playlist loading and expansion
 * run in Audio460587_PlaylistManager, which hands lists over through a static current-playlist
 * slot and reports the outcome by broadcast. Shuffle and repeat modes are stored in shared
 * preferences, and those stored values take priority over the playlist's own fields.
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
 * 
 * An activity to play audio from a list
 * 
 */
public class Audio460587 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	static private boolean debugEnabled = true;
	
	/**
	 * Static, so every instance of this screen shares one gate; shouldShowAds asks it each time.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	
    /**
     * Handles player broadcasts registered in onStart; every action is ignored unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
       	
        	String action = intent.getAction();
        	
        	// Also false while the service is unbound, so broadcasts sent during or after an
        	// unbind never touch the views.
        	if(!isPlayingThisPlaylist())
        		return;
        	if("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
        		String state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
        		@SuppressWarnings("unused")
         		int playerType = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            	// Enum valueOf throws IllegalArgumentException for a string that is not a
            	// PlaybackState name, and NullPointerException if the extra is missing.
            	switch(AudioService.PlaybackState.valueOf(state)) {
            	case Playing:
            		// refreshPlaybackUi re-reads the duration and position and restarts the
            		// one-second seekUpdater, and showCurrentTimeView stops any pause blink.
            		refreshPlaybackUi();
            		updatePlayPauseButtons(true);
            		showCurrentTimeView();
            		break;
            	// A new track is loading, so the bar and clock are reset to zero while the pause
            	// button stays showing.
            	case Preparing:
            		if(audioService != null)
            			setTrackTitle(audioService.getNowPlayingText());
            		updatePlayPauseButtons(true);
            		showCurrentTimeView();
               		if(seekBar != null)
               			seekBar.setProgress(0);
               		setCurrentTimeText("0:00");
               		break;
            	case Paused:
            		updatePlayPauseButtons(false);
            		// On pause the blink timer starts toggling the current time view;
            		// showCurrentTimeView stops it again on the next Playing, Preparing or
            		// Stopped.
            		if(blinkTimer != null)
            			blinkTimer.start();
               		break;
            	case Stopped:
               		// onStop nulls seekBar, so it is looked up again here before it is reset.
               		if(seekBar == null)
               			seekBar = (SeekBar)findViewById(R.id.seekbar);
               		if(seekBar != null)
               			seekBar.setProgress(0);
               		setCurrentTimeText("0:00");
               		updatePlayPauseButtons(false);
            		showCurrentTimeView();
               		// Clears a real track title but leaves the no-track text in place, so a
               		// stopped player never shows a stale title.
               		if(statusText != null && !statusText.equals(getString(R.string.no_track)))
               			setTrackTitle("");
            		break;
            	default:
            		break;
            	}
            	// Each state change redraws the list so the rows can show the new state;
            	// recyclerView is set in onCreate.
            	RecyclerView.Adapter aa = recyclerView.getAdapter();
            	if(aa != null) {
            		aa.notifyDataSetChanged();
            	}
        	} else if("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
        		if(seekBar != null) {
        			// The position uses the same unit as getDuration, which refreshPlaybackUi sets
        			// as the bar's maximum.
        			int seekPosn = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(seekPosn);
        			setCurrentTimeText(TimeFormatter.format(seekPosn));
        		}
        	} else if("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String title = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
        		// An empty title becomes the no-track text; a real title is blanked when the
        		// service is already stopped, matching the Stopped case above.
        		if((title == null) || (title.length() == 0))
        			title = getString(R.string.no_track);
        		else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
        						&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
        			title = "";
            	setTrackTitle(title);
        	} else if("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
        	} else if("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
        		String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
        		// A null message leaves the current title in place.
        		if(errorMessage != null)
        			setTrackTitle(errorMessage);
        	}
        }
    }
    
    /**
     * Registered in onStart for the two SetRingtoneService actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	} else if("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action)) {
           	}
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }
    
	/**
	 * Handles the playlist manager's results; in the shown flow these follow the LOAD and EXPAND
	 * intents sent by loadPlaylist and expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
           	if("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// Checked before playlist is replaced, so it compares the service's list with the
        		// old one; a bound service with no playlist counts as a match and so receives the
        		// new list.
        		boolean playingThisPlaylist = (audioService == null) ? false : ((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().isSamePlaylist(playlist));
               	// Modes are captured before the swap so the loaded list takes the user's stored
               	// choice rather than whatever was saved with it.
               	Playlist.RepeatMode repeatMode = getRepeatMode();
               	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	// The manager leaves its result in a static slot; null means there is nothing to
            	// apply.
            	Playlist pl = Audio460587_PlaylistManager.getCurrentPlaylist();
            	if(pl != null) {
                	playlist = pl;
        	       	playlist.repeatMode = repeatMode;
        	       	playlist.shuffleMode = shuffleMode;
        	       	updatePlaylist(playlist);
        	       	refreshPlaylistAdapter();
    	           	updateShuffleIndicator(getShuffleMode());
    	           	updateRepeatIndicator(getRepeatMode());
    	           	// Writes the list back with the modes just applied; savePlaylist puts this
    	           	// playlist into the shared slot first.
    	           	savePlaylist();
        	       	if(playingThisPlaylist) {
        	       		audioService.setPlaylist(playlist);
        	    		// Resets the service's startPosition to 0 whenever it is handed a list
        	    		// here, as every other hand-over in this class does.
        	    		audioService.startPosition = 0;
        	       	}
            		refreshPlaybackUi();
            		if(audioService != null) {
            			// After the refresh, a paused player on this list resumes the blinking
            			// clock that refreshPlaybackUi stopped.
            			if(isPlayingThisPlaylist()) {
                    		if(audioService.getState() == AudioService.PlaybackState.Paused)
                    			if(blinkTimer != null)
                    				blinkTimer.start();
            			}
            		}
            	}
        	} else if("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No saved list could be used, so the list is rebuilt from the resource arrays;
            	// the result arrives later as PLAYLIST_EXPANDED or ERROR.
            	expandPlaylist();
        	} else if("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Same steps as PLAYLIST_LOADED except that no save is sent here, because
        		// expandPlaylist already asks for SAVE_AFTER_EXPANDING.
        		boolean playingThisPlaylist = (audioService == null) ? false : ((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().isSamePlaylist(playlist));
               	Playlist.RepeatMode repeatMode = getRepeatMode();
               	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	Playlist pl = Audio460587_PlaylistManager.getCurrentPlaylist();
            	if(pl != null) {
                	playlist = pl;
        	       	playlist.repeatMode = repeatMode;
        	       	playlist.shuffleMode = shuffleMode;
        	       	updatePlaylist(playlist);
        	       	refreshPlaylistAdapter();
    	           	updateShuffleIndicator(getShuffleMode());
    	           	updateRepeatIndicator(getRepeatMode());
        	       	if(playingThisPlaylist) {
        	       		audioService.setPlaylist(playlist);
        	    		audioService.startPosition = 0;
        	       	}
            	}
            	// Runs even when the slot is empty, so the refresh spinner started by
            	// expandPlaylist always stops.
            	stopRefreshAnimation();
        	} else if("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	} else if("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String statusStr = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
        		if(statusStr != null) {
        			// Enum valueOf throws for a status name PlaylistStatus does not have.
        			PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
        			switch(status) {
	           		case ERROR_EXPANDING:
    	            	// Only an expansion failure has a visible effect: the spinner is stopped
    	            	// and the list is left as it was.
    	            	stopRefreshAnimation();
    	            	break;
    	            default:
    	            	break;
        			}
        		}
        	}
        }
	}
	
    @Override
	protected final void applyColors(int color, int headingColor) {
		// A color of -1 keeps the current background; any other value also tints the music
		// controls bar.
		if(color != -1) {
			backgroundColor = color;
	        LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
	        if(v != null)
	        	v.setBackgroundColor(backgroundColor);
		}
		// headingColor follows applyThemeColor's rule, where -1 means take the color from the
		// toolbar theme.
		applyThemeColor(headingColor);
    }
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		// Asks the shared static gate whether ads may show for this screen.
		return adGate.isAllowed(this, "none");
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460587_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		// Reloads the banner inside this screen's own content ad slot after the base class reload.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Once the cache service connects, it switches to the shared cache file, merges in this
     * screen's own cache file and starts CacheSyncTask, which needs audioCacheService already set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio460587_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio460587.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Sets the Boolean to indicate that the connection is no longer active
            cacheBound = false;
            // Clears playlistLoader together with the bound flag.
            playlistLoader = null;
        }
    };

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Once the player connects, it refreshes the UI, reconciles the two playlists and runs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if(audioService != null) {
                if(isPlayingThisPlaylist()) {
                	// A paused player on this list keeps the clock blinking after the refresh
                	// above.
                	if(audioService.getState() == AudioService.PlaybackState.Paused) {
            			if(blinkTimer != null)
            				blinkTimer.start();
                	}
                }
            }
            if(playlist != null && audioService != null) {
            	Playlist pl = audioService.getPlaylist();
            	if(pl != null && pl.size() != 0) {
	            	// The service already holds the same list, so this screen adopts the service's
	            	// instance and both share one current index and state; a service holding a
	            	// different, non-empty list is left alone.
	            	if(playlist.isSamePlaylist(pl)) {
	            		playlist = pl;
	            		audioService.startPosition = 0;
	            		audioService.setAutoPlay(false);
	            		PlaylistAdapter aa = (PlaylistAdapter)recyclerView.getAdapter();
	                	if(aa != null)
	                		aa.setPlaylist(pl);
	            	}
            	} else {
            		// A service with no list or an empty one is given this screen's list, without
            		// auto-play.
            		audioService.setPlaylist(playlist);
            		audioService.startPosition = 0;
            		audioService.setAutoPlay(false);
            	}
            	// A track requested by the launch intent plays only when the service is stopped,
            	// or paused on another list, so a track already playing is not cut off; the
            	// request is cleared after this one attempt.
            	if(autoPlayTrack >= 0) {
            		if(audioService.isStopped() || (audioService.isPaused()
            				&& !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            			playTrack(autoPlayTrack);
            		}
            		autoPlayPending = false;
            		autoPlayTrack = -1;
            	} else if(autoPlayPending) {
            		playTrack(0);
            		autoPlayPending = false;
            	}
            }
        	// Indicators are redrawn now because getShuffleMode and getRepeatMode can fall back to
        	// the service's values.
        	updateShuffleIndicator(getShuffleMode());
        	updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Sets the Boolean to indicate that the connection is no longer active
            serviceBound = false;
        }
    };
    
	// url of the last stream whose status could not be read
	volatile String lastBadHtml;
	
	// true when s is set and differs from the last stream that failed
	private boolean isDifferentFromLastHtml(String s) {
		// Null counts as not different, so a null uri never starts a stream status fetch.
		if((s == null) || s.equals(lastBadHtml))
			return false;
		return true;
	}
	
	/**
	 * Item whose info the busy dialog is fetching; it is parceled in onSaveInstanceState so a
	 * recreated busy dialog can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * True while the track-info dialog is open; the dialog's OK and cancel listeners reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo fields hold the text the info dialog shows and are saved in the instance
	 * state, so a recreated dialog shows them again without a new fetch.
	 */
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	private View trackInfoView;
	/**
	 * Scroll offset of the description, read in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
    /**
     * Fetch in progress; cancelling the busy dialog or onDestroy cancels it, and each completion
     * path sets it back to null.
     */
    TrackInfoTask metadataTask;

    /**
     * These flags gate the ringtone, notification, alarm and share context items and the share
     * action; in the shown code they are set only here.
     */
    private boolean ringtoneEnabled = true;
 	private boolean notificationEnabled = true;
 	private boolean alarmEnabled = true;
 	private boolean shareEnabled = true;
 	private boolean shareActionEnabled = true;
 	/**
 	 * Set in onCreate from the resource arrays; it chooses load or expand, keeps the refresh
 	 * action and makes onStop save the list.
 	 */
 	private boolean playlistExpandable;
 	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist == null)
    		return;
		if(playlist.isValidIndex(position)) {
    		AudioItem item = playlist.getItem(position);
    		if(item != null) {
    			menu.setHeaderTitle(item.title);
    			// Track info is offered only for an item that exists; the header falls back to a
    			// generic title otherwise.
    			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		// Ringtone is offered only on devices that report a phone radio; setAsRingtone checks
    		// this again.
    		if(ringtoneEnabled && hasPhoneRadio())
    			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    		if(notificationEnabled)
    			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    		if(alarmEnabled)
    			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    		if(shareEnabled)
    			menu.add(4, position, 0, R.string.audio_context_menu_share);
    	}
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no playlist position, so the base class handles it.
		if(itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		if(groupId == 6) {
			// track info
			if(playlist != null) {
	    		AudioItem i = playlist.getItem(itemId);
	    		if(i != null) {
		            // Only stores the item and shows the busy dialog; onPrepareDialog starts the
		            // actual fetch.
		            pendingItem = i;
		            showDialog(DIALOG_BUSY);
	            }
			}
			return true;
		}
    	switch(groupId) {
		case 1:
			// set ringtone
			if(ringtoneEnabled) {
				// Without permission to write system settings the user is sent to the settings
				// screen first, and onActivityResult resumes with the stored type and index.
				if(canWriteSettings())
					requestRingtonePermission(1, itemId);
				else
					requestWriteSettingsPermission(1, itemId);
			}
			break;
		case 2:
			// set notification sound
			if(notificationEnabled) {
				if(canWriteSettings())
					requestRingtonePermission(2, itemId);
				else
					requestWriteSettingsPermission(2, itemId);
			}
			break;
		case 3:
    		// set alarm sound
    		if(alarmEnabled) {
				if(canWriteSettings())
					requestRingtonePermission(3, itemId);
				else
					requestWriteSettingsPermission(3, itemId);
    		}
			break;
		case 4:
			// share
			if(shareEnabled) {
	    		Intent intent = null;
	    		if(playlist != null) {
		    		AudioItem i = playlist.getItem(itemId);
		    		if(i != null) {
		    			// Share text is built the same way as the share action: title, details and
		    			// remote uri.
		    			String s = buildNowPlayingText(i);
		    			if(s.length() == 0)
		    				s = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
		    			intent = new Intent(Intent.ACTION_SEND);
		                intent.setType("text/plain");
		                intent.putExtra(Intent.EXTRA_TEXT, s);
		    		} else {
		    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    		}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    		if(intent != null)
	    	        startActivity(intent);
			}
			break;
		// Download and play: the download carries a PendingIntent to the player with the track
		// index, playlist id and manager prefix, so the service can play the track once the file
		// arrives.
		case 11:
			// download and play
			if(playlist != null) {
				AudioItem ai = playlist.getItem(itemId);
				if(ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
					boolean success = false;
					PendingIntent pi = null;
					String s = null;
					// A fresh request code for each PendingIntent keeps Android from returning an
					// earlier matching one that still holds its old extras.
					int requestCode = IdGenerator.next();
					Playlist pl = playlist;
					s = ai.title;
					Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
					if(pl != null)
						intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", pl.id);
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460587_PlaylistManager.getKeyPrefix());
					if(s != null && !s.isEmpty())
						intent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", s);
					// The nested pending intent reloads the saved playlist file, so the player can
					// restore the list even if this screen is gone.
					Intent loadIntent = Audio460587_PlaylistManager.createLoadIntent(this, "Audio460587_playlist.json");
					intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					pi = PendingIntent.getService(this, requestCode, intent, 0);
					if(pi != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes to it as a DOWNLOAD intent with the auto-play intent attached.
						if(audioCacheService != null) {
							audioCacheService.download(ai.uri, false, true, pi);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    		downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", ai.uri);
				    		downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
				    		downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pi);
				    		startService(downloadIntent);
						}
						success = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
					if(success) {
						buildEventName();
						getString(R.string.Audio460587_activity_title);
					}
				}
			}
			break;
		case 12:
			// download
			if(playlist != null) {
				AudioItem ai = playlist.getItem(itemId);
				// Live streams and items that are not downloadable are skipped without any
				// message.
				if(ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
					// Unbound: the request is sent as a DOWNLOAD intent with AUTOPLAY false;
					// bound: the uri is queued directly.
					if(audioCacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", ai.uri);
						downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.queueDownload(ai.uri);
					}
				}
			}
			break;
		case 13:
			// cancel download
			if((playlist != null) && audioCacheService != null) {
				AudioItem ai = playlist.getItem(itemId);
				if(ai != null)
					audioCacheService.cancelDownload(ai.uri);
			}
    		break;
		// Both play-now groups start the chosen position through playTrack.
		case 14:
		case 15:
    		// play now
    		playTrack(itemId);
    		buildEventName();
    		getString(R.string.Audio460587_activity_title);
    		break;
		case 16:
			// pause
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				if(playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
		    		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case 17:
			// stop
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				if(playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
		    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		case 18:
			// Seeks back to the start if the row is the current track of this list, and in both
			// cases resets the item's size in the cache service to 0 so the list redraws it.
			if(audioService != null && playlist != null) {
				boolean notifyDataChanged = false;
				if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if(audioCacheService != null)
						audioCacheService.setItemSize(playlist.getUri(itemId), 0);
					notifyDataChanged = true;
				} else if(audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUri(itemId), 0);
					notifyDataChanged = true;
				}
				if(notifyDataChanged) {
					RecyclerView.Adapter aa = recyclerView.getAdapter();
		        	if(aa != null)
		        		aa.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// delete from cache
			if(playlist != null) {
				AudioItem ai = playlist.getItem(itemId);
				if(ai != null) {
					Intent onDeleteIntent = null;
					if(audioCacheService != null) {
						// A bound cache service deletes at once; otherwise the delete is sent as a
						// DELETE intent to start it.
						audioCacheService.deleteCache(ai.uri);
					} else {
						onDeleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						onDeleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", ai.uri);
					}
					if(onDeleteIntent != null)
						startService(onDeleteIntent);
				}
			}
    		break;
    	default:
    		return super.onContextItemSelected(item); 
    	}
    	return true;
    }
	
	/**
	 * Created while the activity is constructed, so it posts to the main thread.
	 */
	private final Handler handler = new Handler();
    /**
     * Updates the bar and clock from the service once a second while playing, and stops
     * rescheduling itself as soon as playback stops.
     */
    private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService == null)
				return;
			if(seekBar == null)
				return;
        	int seekPosn = audioService.getCurrentPosition();
			// A position of -1 means none is known, so the clock shows 0:00.
			if(seekPosn != -1) {
				seekBar.setProgress(seekPosn);
				setCurrentTimeText(TimeFormatter.format(seekPosn));
        	} else {
        		seekBar.setProgress(seekPosn);
        		setCurrentTimeText("0:00");
			}
			if(audioService.isPlaying()) {
				// Posted on the seek bar, so the view's message queue runs the next update one
				// second later.
				seekBar.postDelayed(seekUpdater, 1000);
			}
		}
    };
    
	private boolean blinkOn = false;
	private BlinkTimer blinkTimer;
    {
    	// toggles the current time view while playback is paused
    	blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if(currentTimeView != null) {
					currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to this screen an expandable list is refreshed from the manager's last status:
		// expanded lists are expanded again, and saved ones are reloaded if under 24 hours old.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460587_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
		        expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	private static String buildEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
    private void expandPlaylist() {
		// Expansion needs the manager to fill a list from the four resource arrays and then
		// broadcast PLAYLIST_EXPANDED or ERROR.
		Intent playlistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio460587_PlaylistManager.class);
		// Unlike onCreate, the expander here gets no addTracks call; the built list is placed in
		// the manager's slot before the service starts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460587/playlist_31";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
       	expander.shuffleMode = getShuffleMode();
       	expander.repeatMode = getRepeatMode();
       	expander.ownerClassName = this.getClass().getName();
        Audio460587_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", R.array.Audio460587_track_files);
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio460587_track_titles);
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio460587_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio460587_track_types);
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460587_playlist.json");
		// Asks the manager to write the expanded list to the playlist file.
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // Starts the spinner, or defers it until the refresh menu item exists.
        startRefreshAnimation();
    }
	
	/**
	 * onCreate passes 0 when restoring the track-info dialog and 24 hours otherwise; onRestart
	 * always passes 24 hours. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long ageMilliseconds) {
		Intent playlistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.action.LOAD", null, this, Audio460587_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460587_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(playlistIntent);
	}
	
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.action.SAVE", null, this, Audio460587_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460587_playlist.json");
        // The SAVE intent carries only a file name, so the list itself must be in the manager's
        // slot before the service starts.
        Audio460587_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }
    
    private boolean isPlayingThisPlaylist() {
    	// Without a bound service or a playlist nothing can be playing this list.
    	if((audioService == null) || (playlist == null))
    		return false;
    	return playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean canWriteSettings() {
		boolean writeSettings = true;
		// Before API 23 this permission is granted at install time, so the check is true there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		}
		return writeSettings;
    }

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A refresh animation that was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu consumes it.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistLoader playlistLoader;
	private Playlist playlist;

	private void refreshPlaybackUi() {
		// Looked up each time because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        	return;
        // The bar is live only while the service plays this list; any other case resets every
        // control to the no-track state.
        if(audioService != null && isPlayingThisPlaylist()) {
	        seekBar.setEnabled(true);
			if(audioService.isPrepared()) {
		        seekBar.setMax(audioService.getDuration());
				// The service's title is shown only when no title is shown yet or it is the
				// no-track text, so an error message or current title is kept.
				if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int seekPosn = audioService.getCurrentPosition();
				String t;
				if(seekPosn != -1) {
					seekBar.setProgress(seekPosn);
					t = TimeFormatter.format(seekPosn);
	        	} else {
	        		seekBar.setProgress(0);
	        		t = "0:00";
				}
				setCurrentTimeText(t);
				int totalTime = audioService.getDuration();
				// A duration of -1 means unknown and shows as 0:00.
				t = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
				setTotalTimeText(t);
				if(audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
		        seekBar.setProgress(0);
			}
	        // Seeks only for user drags, and only on this list, while the clock follows the drag
	        // either way.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public final void onProgressChanged(SeekBar arg0, int seekPosn, boolean fromUser) {
	            	if(fromUser && (audioService != null)) {
	            		if(isPlayingThisPlaylist())
	            			audioService.seekTo(seekPosn);
	                    setCurrentTimeText(TimeFormatter.format(seekPosn));
	            	}
	            }
	            @Override public final void onStartTrackingTouch(SeekBar seekBar) {
	            }
	            @Override public final void onStopTrackingTouch(SeekBar seekBar) {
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
       		showCurrentTimeView();
			// The list is redrawn so no row keeps showing a playing state.
			RecyclerView.Adapter aa = recyclerView.getAdapter();
        	if(aa != null) {
        		aa.notifyDataSetChanged();
        	}
        }
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio460587_activity_title);
		// The controls stub is inflated with NO_ID, so the inflated layout keeps the id it
		// declares; if inflation gives no view, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null)
				stub.setVisibility(View.GONE);
		}
        // The play and pause buttons are cached in fields; the other buttons are only wired to
        // onClick.
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
       	if (pauseButton == null)
    	   pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        // Row size never depends on adapter content, so RecyclerView can skip re-measuring itself
        // on data changes.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeId == -1)
        	themeId = AppTheme.getThemeId(this);
        boolean showingInfo = false;
        // Restores the dialog text, title and menu flags kept in onSaveInstanceState; a parceled
        // pendingItem means a track-info fetch was running.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressActive =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent launchIntent = getIntent();
		// The auto-play request is read only on a fresh launch, so recreation after rotation never
		// replays it.
		if(launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		// Reset here; the connection and adapter code also test this flag before auto-playing
		// track 0.
		autoPlayPending = false;
       	// When the manager is not busy, an expandable list is loaded from its saved file, and any
       	// other list is built at once from the resource arrays.
       	if(!Audio460587_PlaylistManager.isLoadingOrExpanding(this)) {
       		playlistExpandable = Playlist.isExpandable(this, R.array.Audio460587_track_types, R.array.Audio460587_track_files);
        	if(playlistExpandable) {
        		needRefreshAction = true;
        		long age = 0L;
        		if(!showingTrackInfo && !showingInfo)
        			age = 86400000L;
        		loadPlaylist(age);
        	} else {
        		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.name = "Audio460587/playlist_31";
           		expander = expander.addTracks(this, R.array.Audio460587_track_files, R.array.Audio460587_track_titles, R.array.Audio460587_track_descriptions, R.array.Audio460587_track_types);
           		expander.source = Playlist.PlaylistSource.AUTOMATIC;
            	expander.shuffleMode = getShuffleMode();
            	expander.repeatMode = getRepeatMode();
            	expander.ownerClassName = this.getClass().getName();
            	playlist = expander.build();
           		refreshPlaylistAdapter();
        	}
       	} else {
       		// The manager is still busy, so the list arrives by broadcast; the spinner shows only
       		// while it is expanding.
       		if(savedInstanceState == null) {
           		playlistExpandable = Playlist.isExpandable(this, R.array.Audio460587_track_types, R.array.Audio460587_track_files);
           		needRefreshAction = playlistExpandable;
       		}
       		if(Audio460587_PlaylistManager.isExpanding(this))
       			startRefreshAnimation();
       	}
       	// Hardware volume keys adjust the music stream while this screen is in front.
       	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        	rotation = display.getRotation();
        applyThemeColor(-1);
	}
	
	private int rotation = -1;
	
	/**
	 * Named preferences that hold the shuffle and repeat modes, separate from the activity-private
	 * preferences used for the list scroll.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListScroll() {
		// The scroll position is stored in this activity's own preferences by saveListState; 0 is
		// used if none is stored.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings == null)
			return;
		int listIndex = settings.getInt("listIndex", 0);
		if (layoutManager != null)
			layoutManager.scrollToPosition(listIndex);
	}

	private void saveListState() {
		if (layoutManager == null)
			return;
		// The first row fully visible is stored; NO_POSITION, such as for an empty list, becomes
		// 0.
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == RecyclerView.NO_POSITION)
			pos = 0;
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings == null)
			return;
		SharedPreferences.Editor ed = settings.edit();
		if (ed == null)
			return;
		ed.putInt("listIndex", pos);
		if (playlist != null) {
			// Player state and current index are saved next to the scroll position for this
			// playlist.
			ed.putString("playerState", playlist.playerState.name());
			ed.putInt("currentTrack", playlist.getCurrentIndex());
		}
		ed.commit();
	}

	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Preference keys: AUDIO_MODE stores the repeat mode and PLAYING_MODE the shuffle mode.
	 */
	private static final String AUDIO_MODE = "REPEAT_MODE";
	private static final String PLAYING_MODE = "PLAYLIST_MODE";

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins; loadRepeatMode defaults to OFF, so the fallbacks below apply
		// only when no preferences are available.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if(repeatMode == null) {
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: stored value first, then this list, then the service, then
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if(shuffleMode == null) {
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences settings = getPrefs();
		if (settings == null)
			return null;
		// A stored string that is not a RepeatMode name makes valueOf throw.
		return Playlist.RepeatMode.valueOf(settings.getString(AUDIO_MODE, Playlist.RepeatMode.OFF.name()));
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences settings = getPrefs();
		if (settings == null)
			return null;
		// A stored string that is not a ShuffleMode name makes valueOf throw.
		return Playlist.ShuffleMode.valueOf(settings.getString(PLAYING_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	/**
	 * The ringtone request waiting on the settings screen or a permission dialog; type is 1
	 * ringtone, 2 notification or 3 alarm, and -1 means none.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	
	/**
	 * The ringtone types are used as permission request codes, so this value equals the ringtone
	 * type's code.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_SYSTEM_SETTINGS = 50;

	private void requestWriteSettingsPermission(final int type, final int index) {
		// Stored before the dialog, because the settings screen returns through onActivityResult
		// without these values.
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						return;
					default:
						pendingType = -1;
						pendingIndex = -1;
						return;
				}
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				// Opens the write-settings screen for this package; onActivityResult checks the
				// permission again on return.
				intent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
				startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	private void requestRingtonePermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		// Already holding storage permission, the action runs now and the pending request is
		// cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		} else {
			// When Android asks for a rationale, the user confirms first; OK requests the
			// permission with the stored type as request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio460587.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				// The type itself is the request code, so onRequestPermissionsResult knows which
				// sound to set.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are ringtone types; a denial or empty results only clear the
		// pending request, and other codes go to the base class.
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = -1;
		pendingIndex = -1;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
							Intent data) {
		// Back from the write-settings screen: if now granted, the stored request moves on to the
		// storage permission step; otherwise it is dropped.
		if(requestCode == REQUEST_SYSTEM_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingType != -1 && pendingIndex != -1) {
					requestRingtonePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setAsRingtone(int item, int type) {
		// Checks run in order: storage mounted, list present, valid item, not a live stream, and
		// phone radio for ringtones; each failure shows a toast and stops.
		if(!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
		if(audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if(audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if(!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
	        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        return;
		}
		// SetRingtoneService gets the item, its playlist folder and the sound type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
		return;
	}
	
	
	private static boolean isExternalStorageMounted() {
		// Compares with the string value of Environment.MEDIA_MOUNTED, so storage mounted
		// read-only does not count.
		return "mounted".equals(Environment.getExternalStorageState());
	}
	
	// true unless the device reports that it has no phone radio
	private boolean hasPhoneRadio() {
		TelephonyManager m = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is also treated as having a radio.
		return(m == null || m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Callers assign the new list to playlist before calling, so the comparison below is between
	 * the service's list and the new one.
	 */
	private void updatePlaylist(Playlist pl) {
    	if((audioService == null) || (pl == null))
    		return;
    	Playlist current = audioService.getPlaylist();
	    if(current != null) {
	    	Playlist.prepare();
	    	if(!current.matches(playlist)) {
	    		// A different playlist stays with the service unchanged, and the new list is not
	    		// handed over.
	    		if(!current.isSamePlaylist(pl))
	    			return;
	    		int index = current.getCurrentIndex();
	    		// The index is recomputed when it is -1 or no longer points at the item the
	    		// service plays; for example, if the service plays an item at 3 and the new list
	    		// has one more track ahead of it, indexOf gives 4.
	    		if((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
	    			AudioItem item = audioService.getCurrentItem();
	    			int newIndex = -1;
	    			if(item != null) {
	    				newIndex = pl.indexOf(item);
	    				// Falls back to matching by uri when no item in the new list is equal to
	    				// the playing one.
	    				if(newIndex == -1)
	    					newIndex = pl.indexOfUri(item.uri);
	    			}
	    			index = newIndex;
	    		}
	    		if(pl.isValidIndex(index))
	    			pl.setCurrentIndex(index);
	    	}
	    	// The new list takes the service's playback state so rows show it straight away.
	    	pl.playerState = audioService.getState();
	    }
	    audioService.setPlaylist(pl);
	    audioService.startPosition = 0;
	}

	private String getRingtoneTypeName(int type) {
		int resId;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types used by setAsRingtone are valid.
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
    	return getString(resId);
	}

	private int backgroundColor;
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private void applyThemeColor(int defaultColor) {
		// -1 takes the text color from the toolbar theme; any other value is used as the active
		// color.
		if(defaultColor == -1) {
			int themeTextAppearance = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeTextAppearance != 0) {
				int c = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeTextAppearance));
				activeColor = c;
			}
		} else {
			activeColor = defaultColor;
		}
		// The inactive color starts equal to the active one and becomes the theme's secondary
		// variant when the theme attribute exists.
		inactiveColor = activeColor;
		int themeTextAppearance = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeTextAppearance != 0) {
			int c = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeTextAppearance), activeColor);
			inactiveColor = c;
		}
		
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
        	play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
        	pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null)
			t.setTextColor(activeColor);
		t = (TextView) findViewById(R.id.time_current);
		if (t != null)
			t.setTextColor(activeColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null)
        	prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
        	next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint; the indicator methods retint them from
        // the current modes.
        if(shuffle != null) 		
        	shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) 		
        	repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        t = (TextView)findViewById(R.id.time_total);
        if(t != null)
        	t.setTextColor(activeColor);
	}
	
	/**
	 * Legacy managed dialogs: onCreateDialog runs once per id, onPrepareDialog before each show,
	 * and removeDialog forces a fresh create.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_BUSY = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
	      
		switch(id) {
		case DIALOG_TRACK_INFO:
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	dialog = new AlertDialog.Builder(this)
        	.setTitle(R.string.track_info_dialog_title)
        	.setView(trackInfoView)
        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int id) {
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
		case DIALOG_BUSY:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling stops the fetch and removes the dialog so the next request builds
					// it anew.
					if(metadataTask != null) {
				        metadataTask.cancel(true);
				        metadataTask = null;
				        pendingItem = null;
				        removeDialog(DIALOG_BUSY);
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
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless the dialog is meant to be open and its view exists.
			if (!showingTrackInfo || (trackInfoView == null))
				return;
			TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (t != null)
				t.setText(((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle);
			View v1 = trackInfoView.findViewById(R.id.artist_heading);
			View v2 = trackInfoView.findViewById(R.id.artist_line);
			TextView t1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each field's heading, divider and text are shown only when that field has text.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (v1 != null)
					v1.setVisibility(View.VISIBLE);
				if (v2 != null)
					v2.setVisibility(View.VISIBLE);
				if (t1 != null) {
					t1.setText(trackInfoArtist);
					t1.setVisibility(View.VISIBLE);
				}
			} else {
				if (v1 != null)
					v1.setVisibility(View.GONE);
				if (v2 != null)
					v2.setVisibility(View.GONE);
				if (t1 != null)
					t1.setVisibility(View.GONE);
			}
			v1 = trackInfoView.findViewById(R.id.album_heading);
			v2 = trackInfoView.findViewById(R.id.album_line);
			t1 = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (v1 != null)
					v1.setVisibility(View.VISIBLE);
				if (v2 != null)
					v2.setVisibility(View.VISIBLE);
				if (t1 != null) {
					t1.setText(trackInfoAlbum);
					t1.setVisibility(View.VISIBLE);
				}
			} else {
				if (v1 != null)
					v1.setVisibility(View.GONE);
				if (v2 != null)
					v2.setVisibility(View.GONE);
				if (t1 != null)
					t1.setVisibility(View.GONE);
			}
			v1 = trackInfoView.findViewById(R.id.year_heading);
			v2 = trackInfoView.findViewById(R.id.year_line);
			t1 = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (v1 != null)
					v1.setVisibility(View.VISIBLE);
				if (v2 != null)
					v2.setVisibility(View.VISIBLE);
				if (t1 != null) {
					t1.setText(trackInfoYear);
					t1.setVisibility(View.VISIBLE);
				}
			} else {
				if (v1 != null)
					v1.setVisibility(View.GONE);
				if (v2 != null)
					v2.setVisibility(View.GONE);
				if (t1 != null)
					t1.setVisibility(View.GONE);
			}
			v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
			v2 = trackInfoView.findViewById(R.id.shoutcast_line);
			t1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (v1 != null)
					v1.setVisibility(View.VISIBLE);
				if (v2 != null)
					v2.setVisibility(View.VISIBLE);
				if (t1 != null) {
					t1.setText(trackInfoShoutcast);
					t1.setVisibility(View.VISIBLE);
				}
			} else {
				if (v1 != null)
					v1.setVisibility(View.GONE);
				if (v2 != null)
					v2.setVisibility(View.GONE);
				if (t1 != null)
					t1.setVisibility(View.GONE);
			}
			v1 = trackInfoView.findViewById(R.id.description_heading);
			v2 = trackInfoView.findViewById(R.id.description_line);
			t1 = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null)
					&& (trackInfoDescription.length() > 0)) {
				if (v1 != null)
					v1.setVisibility(View.VISIBLE);
				if (v2 != null)
					v2.setVisibility(View.VISIBLE);
				if (t1 != null) {
					t1.setText(trackInfoDescription);
					t1.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			} else {
				if (v1 != null)
					v1.setVisibility(View.GONE);
				if (v2 != null)
					v2.setVisibility(View.GONE);
				if (t1 != null)
					t1.setVisibility(View.GONE);
			}
			break;
		case DIALOG_BUSY:
			final AudioItem ai = pendingItem;
			// With no item, such as after recreation, the busy dialog is removed by a posted call
			// rather than inside onPrepareDialog.
			if (ai == null) {
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_BUSY);
						}
					});
				return;
			}
			if (ai.type.isLiveStream()) {
				// A stream is queried for its status unless the same uri failed last time; then
				// the dialog opens at once with empty metadata.
				if(isDifferentFromLastHtml(ai.uri)) {
					pendingItem = ai;
					TrackInfoTask.Listener streamHandler = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfo(TrackMetadata trackInfo) {
							// remember a stream whose status could not be read so it is not asked again
							lastBadHtml = (trackInfo == null || trackInfo == TrackMetadata.empty()) ? ai.uri : null;
							showTrackInfo(ai, trackInfo);
						}
					};
					StreamInfoTask task = new StreamInfoTask(streamHandler);
					metadataTask = task;
			    	task.execute(new String[] { ai.uri });
			    	return;
				}
				showTrackInfo(ai, TrackMetadata.empty());
				return;
			}
			pendingItem = ai;
			TrackInfoTask.Listener tagsHandler = new TrackInfoTask.Listener() {
				@Override
				public final void onTrackInfo(TrackMetadata metadata) {
					final String[] trackInfo = { metadata.getSongTitle(), metadata.artist, metadata.album, metadata.year };
					metadataTask = null;
					pendingItem = null;
					removeDialog(DIALOG_BUSY);
					String title = (trackInfo != null) ? trackInfo[0] : null;
					// An empty tag title falls back to the playlist title; the stream field is
					// blanked and the item's own description is shown.
					trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : ai.title;
					trackInfoArtist = (trackInfo != null) ? trackInfo[1] : "";
					trackInfoAlbum = (trackInfo != null) ? trackInfo[2] : "";
					trackInfoYear = (trackInfo != null) ? trackInfo[3] : "";
					trackInfoShoutcast = "";
					trackInfoDescription = ai.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			};
			if (ai.isAsset()) {
				AssetInfoTask assetInfoTask = new AssetInfoTask(tagsHandler);
				metadataTask = assetInfoTask;
				try {
					String file = ai.uri;
					// Assets sit under the playlist's folder, or a fixed default folder when there
					// is no playlist; an empty folder means the uri is the whole path, otherwise
					// folder "a" and uri "b.mp3" give "a/b.mp3".
					String folder = playlist != null ? playlist.folder : "Audio460587/playlist_31";
					String path = (folder != null && !"".equals(folder)) ? folder + "/" + file : file;
					assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					return;
				} catch (IOException e) {
					e.printStackTrace();
					metadataTask = null;
					pendingItem = null;
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public final void run() {
								showTrackInfo(ai, null);
							}
						});
					return;
				}
			}
			// Any item that is neither a stream nor an asset has its tags read from its uri.
			RemoteInfoTask remoteInfoTask = new RemoteInfoTask(tagsHandler);
			metadataTask = remoteInfoTask;
	    	remoteInfoTask.execute(new String[] { ai.uri });
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar with its own icon, or removed.
		if(shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists, and a spinner requested earlier
		// starts now that the item exists.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressActive)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position first, because the re-expanded list restores it in
			// refreshPlaylistAdapter.
			saveListState();
			expandPlaylist();
			buildEventName();
			getString(R.string.Audio460587_activity_title);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// The repeat items count as handled only when a playlist exists.
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String s = "";
			// A prepared service supplies the now-playing text, with the uri added for a remote
			// item; otherwise the list's current item is used, and as a last resort the app name.
			if(audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					s = getString(R.string.listening_to, nowPlaying);
				AudioItem current = audioService.getCurrentItem();
				if(current != null && current.isRemote()) {
					if(s.length() > 0)
						s += " ";
					s += current.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				s = buildNowPlayingText(playlist.getCurrentItem());
			}
			if(s.length() == 0)
				s = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, s);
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
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch(repeatMode) {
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
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind before onStop; both services are bound together with
        // BIND_AUTO_CREATE.
        if (!serviceBound && !serviceBinding) {
            // marks service is binding
            serviceBinding = true;
    		Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if not already, and onStop unregisters it and sets it
        // back to null.
        if(audioReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if(audioReceiver != null)
	        	localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if(ringtoneReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if(ringtoneReceiver != null)
	        	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev717264.app887919.Audio460587.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if(playlistReceiver != null)
	        	localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    	// The service may not be connected yet, so this usually shows the no-track state until
    	// onServiceConnected refreshes again.
    	refreshPlaybackUi();
	}

	@Override
	public void onResume() {
      super.onResume();
   }
	
	@Override
    public void onPause() {
      super.onPause();
      // The scroll position is saved on every pause.
      saveListState();
      retainingInstance = false;
   }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A running fetch is saved so the recreated busy dialog can start it again.
		if(pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll is read only while the dialog is open; otherwise the last stored
		// offset is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				int y = v.getScrollY();
				trackInfoScrollY = y;
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	// starts now if the refresh item exists, otherwise once the menu is created
	private void startRefreshAnimation() {
		// An existing refresh item is expanded at once; otherwise progressActive defers this to
		// onCreateOptionsMenu.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressActive = false;
	}

    @Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio460587_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
    	// unbindService does not call onServiceDisconnected, so audioService keeps its reference
    	// until onDestroy sets it to null.
    	if(serviceBound || serviceBinding) {
        	unbindService(playerConnection);
        	unbindService(cacheConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        if(audioReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        // Cached views are dropped and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		// Stops the blink so its callback is not left toggling a view of a destroyed screen.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onClick(View v) {
		if (v == null) return;
		switch(v.getId()) {
		case R.id.play:
			if(audioService != null) {
	    		// Play hands the service this list and starts at its current index, or 0 without a
	    		// list.
	    		audioService.setPlaylist(playlist);
	    		audioService.startPosition = 0;
	    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
	            intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
	            startService(intent);
	            buildEventName();
	            getString(R.string.Audio460587_activity_title);
			}
			break;
		case R.id.pause:
			if(audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.prev:
           	// While the service plays this list, previous and next go to it; otherwise only the
           	// list's own cursor moves and the rows redraw.
           	if(isPlayingThisPlaylist()) {
    			startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        	} else {
        		if(playlist != null) {
        			playlist.previous();
	            	RecyclerView.Adapter aa = recyclerView.getAdapter();
	            	if(aa != null)
	            		aa.notifyDataSetChanged();
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
      		}
			break;
		case R.id.next:
           	if(isPlayingThisPlaylist()) {
    			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        	} else {
        		if(playlist != null) {
        			playlist.next(Playlist.AdvanceReason.MANUAL);
	            	RecyclerView.Adapter aa = recyclerView.getAdapter();
	            	if(aa != null)
	            		aa.notifyDataSetChanged();
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
      		}
			break;
		case R.id.indicator_shuffle:
			// The shuffle button toggles between sequential and shuffle and reports it in a toast.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      		break;
		case R.id.indicator_repeat:
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF.
			Playlist.RepeatMode repeatModeFromPlaylist = getRepeatMode();
			switch(repeatModeFromPlaylist) {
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
			break;
		default:
			break;
		}
	}
	
	private void showCurrentTimeView() {
		// Does nothing unless both the timer and the time view exist.
		if(blinkTimer != null) {
			if(currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
    
	private void setCurrentTimeText(String s) {
		// The view is looked up lazily, since onStop's resets and an inflated stub can leave the
		// field null.
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}
	
	private void setTotalTimeText(String s) {
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}
	
	// show the play or pause button
	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only for this list, so exactly one of play and pause is visible; while
		// another list plays, play shows.
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
       	if(pauseButton == null)
    	   pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view == null)
			return;
		// Shuffle on keeps the current icon with the active tint; any other mode restores the
		// plain icon with the inactive tint.
		switch(shuffleMode) {
		case SEQUENTIAL:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null)
			return;
		// Only ONE_TRACK uses the repeat-one icon; both repeat modes are tinted with the active
		// color.
		switch(repeatMode) {
		case OFF:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Shuffling the local list first lets the check below skip the service list when it
		// already has the same order, for example when both fields hold one instance.
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is stored so getShuffleMode returns it on later screens and launches.
		SharedPreferences settings = getPrefs();
		if(settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if(ed != null) {
				ed.putString(PLAYING_MODE, shuffleMode.name());
				ed.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter, the local list through its field, and the
		// preference stores it for getRepeatMode.
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getPrefs();
		if(settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if(ed != null) {
				ed.putString(AUDIO_MODE, repeatMode.name());
				ed.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; callers switch on which.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String s) {
		if(s == null || s.length() == 0)
			return;
		// A single Toast is reused so quick changes replace the text instead of queueing several
		// toasts.
		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if(toast != null) {
			toast.setText(s);
			toast.show();
		}
	}

	private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    
    // brings the cache states of the playlist items in line with the cache and the player
    final class CacheSyncTask extends AsyncTask {
    	Audio460587 activity;

		@Override
		protected final Object doInBackground(Object[] arg0) {
			boolean updated = false;
	        Playlist playlist = activity.playlist;
	    	// Without a list or a bound cache service there is nothing to check and false is
	    	// returned.
	    	if(playlist == null || activity.audioCacheService == null)
	    		return updated;
	    	boolean cacheEnabled = CacheSettings.isCacheEnabled();
    		boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
    		// With the player bound, play states are fixed as well; without it, only the
    		// downloaded flags are checked.
    		if(activity.audioService != null) {
                boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
       		 	AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	    		int itemCount = activity.playlist.size();
	    		for (int i = 0; i < itemCount && !isCancelled(); ++i) {
	    			AudioItem ai = activity.playlist.getItem(i);
	    			if (ai == null)
	    				continue;
    				String audioFile = ai.uri;
    				boolean isPlayingItem = ai.isSameAs(playingItem);
    				if(activity.audioCacheService.hasCacheItem(audioFile)) {
    					CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioFile);
    					// A downloaded flag stays only if caching is enabled and the file exists;
    					// a DOWNLOADED state without the flag is set when the file exists, or
    					// reset to NONE.
    					if(cacheItem.downloaded) {
    						if(!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
    							activity.audioCacheService.setItemDownloaded(audioFile, false);
    							updated = true;
    						}
    					} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    		if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    			activity.audioCacheService.setItemDownloaded(audioFile, true);
                    		} else {
                    			activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
                    		}
                    		updated = true;
    					}
                	    CacheItem.CacheState state = cacheItem.state;
    					// With auto-download on, items still marked QUEUED are queued again if
    					// they can be downloaded.
    					if(autoCacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
    			    		if(ai.isDownloadable() && !ai.type.isLiveStream()) {
    			    			activity.audioCacheService.queueDownload(ai.uri);
                			}
     				   	} else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
    						// A playing or streaming mark left on any item that is not this list's
    						// current track becomes STOPPED.
    						if(!isPlayingThisPlaylist || !isPlayingItem) {
    							activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.STOPPED);
    							updated = true;
    						}
    					}
    				}
    				// The current track takes its state from the service; when it is neither
    				// playing nor paused, continue leaves it unchanged.
    				if(isPlayingThisPlaylist && isPlayingItem) {
   						CacheItem.CacheState s;
   						if(activity.audioService.isPlaying()) {
   							if(activity.audioService.isStreaming())
   								s = CacheItem.CacheState.STREAMING;
   							else
   								s = CacheItem.CacheState.PLAYING;
  						} else if(activity.audioService.isPaused()) {
   							s = CacheItem.CacheState.PAUSED;
   						} else {
   							continue;
   						}
   						activity.audioCacheService.setItemStatus(audioFile, s);
   						updated = true;
    				}
	    		}
    		} else {
	    		int itemCount = activity.playlist.size();
	    		for (int i = 0; i < itemCount && !isCancelled(); ++i) {
	    			AudioItem ai = activity.playlist.getItem(i);
	    			if (ai == null)
	    				continue;
    				String audioFile = ai.uri;
    				if(!activity.audioCacheService.hasCacheItem(audioFile))
    					continue;
    				CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioFile);
    				if(cacheItem.downloaded) {
    					// Same flag checks as in the bound case, with no play state to fix.
    					if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
    						continue;
    					activity.audioCacheService.setItemDownloaded(audioFile, false);
    				} else {
    					if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
    						continue;
    					if(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
    						activity.audioCacheService.setItemDownloaded(audioFile, true);
    					else
    						activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
    				}
    				updated = true;
	    		}
    		}
	        return updated;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			boolean updated = ((Boolean)result).booleanValue();
	        // A cancelled task leaves the list as it is; otherwise the rows redraw only if
	        // anything changed.
	        if(!isCancelled()) {
	        	if(updated && (activity.recyclerView != null)) {
					RecyclerView.Adapter aa = activity.recyclerView.getAdapter();
			        if (aa != null)
			        	aa.notifyDataSetChanged();
	    		}
	        }
		}
    	
    }
    
	private void setStreamTrackInfo(AudioItem item, TrackMetadata md) {
		String description;
		// With stream metadata, the title becomes item title, two line breaks, then song title,
		// and the extra text lists online status, listeners, peak, max and bitrate, one per line.
		if((md != null) && (md != TrackMetadata.empty())) {
			String rn = System.getProperty("line.separator");
			trackInfoTitle = (md.getSongTitle().length() > 0) ? item.title + rn + rn + md.getSongTitle() : item.title;
			description = getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ rn + getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners)
					+ rn + getString(R.string.metadata_peak_listeners, md.peakListeners)
					+ rn + getString(R.string.metadata_max_listeners, md.maxListeners)
					+ rn + getString(R.string.metadata_bitrate, md.bitrate);
		} else {
			// Without metadata only the item's title and description are shown.
			trackInfoTitle = item.title;
			description = "";
		}
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata md) {
        // Fetch state is cleared at once, and the dialog work is posted to the main-thread
        // handler.
        metadataTask = null;
        pendingItem = null;
        if(handler == null)
        	return;
        handler.post(new Runnable() {
        	@Override
        	public final void run() {
				removeDialog(DIALOG_BUSY);
				setStreamTrackInfo(item, md);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				// Called only for its value, which is not used.
				isDifferentFromLastHtml(item.uri);
        	}
        });
	}
	
	@Override
	public final void onItemClick(final int index) {
		// A negative position is ignored.
		if(index < 0)
			return;
       	playTrack(index);
       	buildEventName();
       	getString(R.string.Audio460587_activity_title);
	}
	
	private void playTrack(int index) {
      	if(playlist != null) {
          	// The cursor moves even if playback cannot start, so the chosen row becomes current.
          	playlist.setCurrentIndex(index);
      	}
       	PlaylistAdapter aa = (PlaylistAdapter)recyclerView.getAdapter();
       	// The item is taken from the adapter; with no adapter or no item at that position nothing
       	// is sent.
       	AudioItem item = aa != null ? (AudioItem)aa.getItem(index) : null;
       	if(item == null)
       		return;
       	if(audioService != null) {
       		audioService.setPlaylist(playlist);
       		audioService.startPosition = 0;
       		audioService.setAutoPlay(false);
        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
			startService(intent);
        	trackTitleView = null;
			// Not yet bound, the same play intent is also used to bind; once bound, the UI
			// refreshes at once.
			if(!serviceBound) {
	            serviceBinding = true;
	            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
		       	refreshPlaybackUi();
			}
        }
	}

	private void refreshPlaylistAdapter() {
		if(recyclerView == null)
			return;
       	// The adapter is created once and later given the new list, keeping the RecyclerView's
       	// scroll state.
       	if(recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460587));
    	} else {
           	PlaylistAdapter aa = (PlaylistAdapter)recyclerView.getAdapter();
        	if(aa != null)
        		aa.setPlaylist(playlist);
    	}
       	restoreListScroll();
	   	if(playlist != null && audioService != null) {
	   		// Same auto-play rule as onServiceConnected, so whichever of list ready and service
	   		// connected happens last starts the requested track.
	   		if(autoPlayTrack >= 0) {
	   			boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	   			if(audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
	   				playTrack(autoPlayTrack);
	   			autoPlayTrack = -1;
   		  		autoPlayPending = false;
	   		} else if(autoPlayPending) {
   			  	boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
   			  	if(audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
   			  		playTrack(0);
   			  	}
   		  		autoPlayPending = false;
   		  	}
   		}
	}
    
	private void setTrackTitle(String title) {
		// statusText mirrors the title for instance state and for the no-track comparisons
		// elsewhere.
		statusText = title;
    	if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * -1 until onCreate reads it from AppTheme; share text uses it for the app name.
	 */
	int themeId = -1;
	private String statusText;
	
	// "title (album, year, artist)" followed by the url when the item has one
	private String buildNowPlayingText(AudioItem item) {
		// For title "T", album "A" and year "Y" the text is "T (A, Y)"; with only year "Y" and
		// artist "R" it is "T (Y, R)". With no title the uri is used alone, and the result is
		// always wrapped in the listening_to text.
		String s = "";
		if(item != null) {
			String text = item.title;
			if(text != null && text.length() > 0) {
				boolean album = (item.album != null && item.album.length() > 0);
				boolean year = (item.year != null && item.year.length() > 0);
				boolean artist = (item.artist != null && item.artist.length() > 0);
				if(album || year || artist) {
					String details = text + " (";
					if(album) {
						details += item.album;
						if(year)
							details += ", " + item.year;
						if(artist)
							details += ", " + item.artist;
					} else if(!year) {
						if(artist)
							details += item.artist;
					} else {
						details += item.year;
						if(artist)
							details += ", " + item.artist;
					}
					text = details + ")";
				}
				if(item.isRemote())
					s = (text.length() > 0 ? text + " " : text) + item.uri;
				else
					s = text;
			} else if(item.uri != null && item.uri.length() > 0) {
				s = item.uri;
			}
		}
		return getString(R.string.listening_to, s);
	}

	private boolean isCachedFileAvailable(String path) {
		// False when the cache service is unbound or the name is empty; otherwise the service's
		// path for it is checked on disk.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}
}
