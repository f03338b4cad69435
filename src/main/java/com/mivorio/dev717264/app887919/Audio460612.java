/*
 * Shows a list of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, with per-row actions to set a track as ringtone, notification or alarm sound,
 * share it, download or cache it, or view its info. When the track resources must be expanded, the
 * playlist is loaded, expanded and saved by Audio460612_PlaylistManager through intents, and
 * PlaylistManagerReceiver picks up the result. That receiver stores the playlist, hands it to the
 * service and rebuilds the list. onStart binds the audio and cache services and registers the
 * local receivers, and onStop undoes all of it. Shuffle and repeat modes persist in a named
 * SharedPreferences file, and CacheSyncTask reconciles cache entries with files on disk each time
 * the cache service connects.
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
import android.text.format.DateUtils;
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
 * One instance receives every user action on the screen: transport button clicks through
 * View.OnClickListener, and row taps and row context menus through the two PlaylistAdapter
 * callbacks.
 */
public class Audio460612 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {

	// Permission request codes, also used as context menu group ids.
	private static final int RINGTONE_REQUEST_CODE = 1;
	/**
	 * The codes 1, 2 and 3 are used three ways: as the context menu group ids added in
	 * onCreateItemContextMenu, as the cases in onContextItemSelected, and as the permission
	 * request code that comes back to onRequestPermissionsResult.
	 */
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog; they live
	 * in a separate id space from the permission codes, so sharing the value 2 causes no clash.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Keys for the saved instance State Bundle.
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle key for pendingItem, the track whose info is being fetched, stored as a Parcelable so
	 * the restored progress dialog can start its fetch again in onPrepareDialog.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Bundle key for lastBadHtml, so a live stream that already gave empty metadata is not fetched
	 * again after recreation.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * Bundle key for refreshSpinning, so a refresh spinner requested before the menu existed is
	 * started once onCreateOptionsMenu finds the refresh item.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Bundle key for the info dialog's scroll offset, written only while that dialog is showing;
	 * onCreate reads it with 0 as the default.
	 */
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	
	/**
	 * On connection the cache service is switched to AUDIO_CACHE_FILENAME, and then the file named
	 * by CACHE_FILENAME_TO_MERGE is merged into it and deleted.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_FILENAME_TO_MERGE = "Audio460612_cache.dat";

	private static boolean initialized = true;
	/**
	 * Static, so every instance of this screen shares one gate; shouldShowAds asks it whether ads
	 * may be shown.
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	/**
	 * Stays -1 until onCreate fills it with the theme id; it is later passed to
	 * AppTheme.getAppName to build the fallback share text.
	 */
	int shareIndex = -1;

	// Preferences names and values
	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes are kept in this named private file, apart from the activity's
		// own getPreferences file that holds the list position.
		return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", Context.MODE_PRIVATE);
	}

	// Data members
	private int ringtoneType = -1;
	/**
	 * Together with ringtoneType, holds a set-as-sound request while a permission dialog or the
	 * system settings screen is open. A value of -1 in either means nothing is pending, and every
	 * path that completes or abandons the request resets both to -1.
	 */
	private int trackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	private int backgroundColor;
	/**
	 * applyThemeColors overwrites both colors from its argument or from the toolbar theme;
	 * updateShuffleIcon and updateRepeatIcon tint the indicators with them.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int lastRotation = -1;

	// View lookups
	private SeekBar seekBar;
	/**
	 * Looked up lazily by the setters below; onStop clears titleView and seekBar so that the next
	 * start finds them again in the current layout.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Service management
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection callback sets serviceBound. This
	 * keeps onStart from binding twice and lets onStop unbind a binding whose callback has not
	 * arrived yet.
	 */
	private boolean bindRequested = false;

	// Options
	private boolean showRingtoneItem = true;
	/**
	 * These flags gate both the entries that onCreateItemContextMenu adds and the handling of the
	 * matching groups in onContextItemSelected.
	 */
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareMenu = true;
    /**
     * Non-null only while the options menu holds the refresh action; while it is null the spinner
     * methods only record refreshSpinning.
     */
    private MenuItem refreshItem;

    /** true if the start of a refresh has been requested, but not completed */
    private boolean refreshSpinning;

	// Track status
	private String trackText;
	/**
	 * Toggled on every blinkTimer tick to decide whether the current time is shown or hidden next.
	 */
	private boolean textBlinkOn = false;

	// Broadcast managers
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is registered in onStart only while its field is null, then unregistered and
	 * nulled in onStop, so none is registered twice in one start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Playlist handling
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * The running track info fetch. It is cancelled and cleared when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * The list shown in the RecyclerView. It can be a different object from the audio service's
	 * playlist even when isSamePlaylist reports the same tracks.
	 */
	private Playlist playlist;
	private PlaylistLoader pendingTask;
	private CacheSyncTask cacheTask;
	/**
	 * True when the track resources need expanding by the playlist manager. The playlist is then
	 * loaded or expanded asynchronously and saved again in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; it is restored from the bundle
	 * or recomputed on a fresh start.
	 */
	private boolean needRefresh;
	private boolean retainingInstance;
	private AudioService audioService;
	/**
	 * Created while the activity is being built, so runnables posted from info task listeners run
	 * on that thread's looper.
	 */
	private final Handler handler = new Handler();
	private boolean autoPlayPending;

	// Track info dialog parameters
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * The info fields are filled by showTrackInfo, saved and restored through the instance state
	 * bundle, and applied to the dialog views in onPrepareDialog.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	int infoScrollY;
	boolean showingTrackInfo;

	// Item track info dialog parameters
	AudioItem pendingItem;

	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1. It is used once,
	 * by whichever of updateList and the service connection first sees both a playlist and a
	 * service, and is then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * If the menu item exists, the action view is expanded now and the flag cleared. Otherwise the
	 * flag stays true, and onCreateOptionsMenu calls back here once it has found the item.
	 */
	private void startRefreshSpinner() {
        // Set the menu item up on spinning flag in case the refresh control has not been created yet.
        refreshSpinning = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
	}

	/**
	 * The flag is cleared even without a menu item, so a spinner requested earlier does not start
	 * when the menu is built later.
	 */
	private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four track resource
	 * arrays and save it afterwards; the result comes back as the PLAYLIST_EXPANDED broadcast, or
	 * as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio460612_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio460612/playlist_56";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager's current playlist is set to a build with no tracks added, carrying only
		// name, modes and owner class, and it is set before the service is started with the
		// intent.
		Audio460612_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio460612_track_files);
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio460612_track_titles);
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio460612_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio460612_track_types);
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME",
				"Audio460612_playlist.json");
		expandIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner is stopped by PlaylistManagerReceiver on either the expanded broadcast or an
		// expansion error.
		startRefreshSpinner();
	}

	/**
	 * The playlist object reaches the manager through its static current playlist slot, not
	 * through the intent; only the file name travels as an extra.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.action.SAVE", null,
				this, Audio460612_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460612_playlist.json");
		Audio460612_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * ageInMillisecs is a maximum age: onCreate passes 0 while track info state is being restored
	 * and one day otherwise. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which makes the receiver expand instead.
	 */
	private void loadPlaylist(long ageInMillisecs) {
		Intent loadIntent = new Intent("com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.action.LOAD", null,
				this, Audio460612_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460612_playlist.json");
		loadIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillisecs);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps the playlist into the existing
	 * one, then scrolls to the saved row. When both a playlist and a service exist, it then uses
	 * up any pending auto-play request.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio460612));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist, so a paused session of this same list is not restarted. Example:
            // AutoPlayTrack 3 with the service paused on this list plays nothing, yet
            // autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                Playlist current = audioService.getPlaylist();
                boolean sameService = playlist.isSamePlaylist(current);
                if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist current = audioService.getPlaylist();
                boolean sameService = playlist.isSamePlaylist(current);
                if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
	}

	/*
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * current track of the service's playlist when it holds the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			// A service with no playlist yet gets the new one unchanged; only the index and state
			// carrying below need an existing service playlist.
			if (current != null) {
				Playlist.prepare();
				// When the service's playlist doesn't match the shown one, the service's position
				// is carried into the new playlist only if it holds the same tracks; otherwise the
				// method returns and leaves the service's playlist untouched.
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service playlist's own index is trusted only when its item is the one
					// the service reports as current. Otherwise the current item is looked up in
					// the new playlist by item, then by URI, giving -1 when it is absent or the
					// service has no current item.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Whenever the service already held a playlist, its playback state is copied so
				// the new playlist reflects playing, paused or stopped.
				newPlaylist.playerState = audioService.getState();
			}
			// startPosition is reset to 0 after every hand-over, so the service does not resume an
			// old offset in the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * readSavedShuffleMode returns null only when getPrefs does. In practice the stored value, or
	 * its SEQUENTIAL default, always wins, and the playlist, service and SEQUENTIAL fallbacks here
	 * apply only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = readSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name;
			// setShuffleMode writes this key with mode.name(), which always matches.
			result = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup order as getShuffleMode: the saved value or OFF, with the playlist, service
		// and OFF fallbacks used only when preferences are unavailable.
		Playlist.RepeatMode result = readSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Reads what setRepeatMode stores with mode.name(); any other stored text makes
			// valueOf throw.
			result = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

	/**
	 * The shown playlist and the service's playlist can be separate objects, so both are updated.
	 * SHUFFLE always reshuffles the shown list. The service list is reshuffled only when its order
	 * differs from the shown list, or when there is no shown list. The mode is then persisted, and
	 * a non-empty message is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String messageFmt) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist current = null;
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		if (current != null) {
			current.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !current.hasSameOrder(playlist) : true)) {
				current.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value immediately
				// after.
				editor.commit();
			}
		}
		if (messageFmt != null && messageFmt.length() > 0) {
			showToast(messageFmt);
		}
	}

	/**
	 * The service receives the mode through its own setter, the shown playlist by direct
	 * assignment. The icon, preferences and optional toast follow the same pattern as
	 * setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Uses the activity's private preferences. With no saved value it scrolls to row 0, and before
	 * the layout manager exists it does nothing.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs;
		int listIndex;
		prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Runs only once the layout manager exists. NO_POSITION, returned when no row is completely
	 * visible, is stored as 0. The playlist's player state and current index are written in the
	 * same commit.
	 */
	private void saveListPosition() {
		SharedPreferences prefs;
		int firstVisible;
		SharedPreferences.Editor editor;

        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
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

	/**
	 * True whenever the service holds the same tracks as this screen, whether playing, paused or
	 * stopped. The seek bar, pause button and AudioServiceReceiver all depend on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the answer is simply
	 * true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Second step of setting a track as a sound. If WRITE_EXTERNAL_STORAGE is missing, it asks for
	 * it, using the type (1, 2 or 3) as request code so onRequestPermissionsResult knows which
	 * sound to set. If the permission is already held, it sets the sound at once and clears the
	 * pending request.
	 */
	private void requestStorageThenSet(final int type,
									   final int selectedIndex) {
		ringtoneType = type;
		trackIndex = selectedIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation in a dialog box.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
	    			@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the write external storage permission.
					    		ActivityCompat.requestPermissions(Audio460612.this,
					    				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					    				ringtoneType);
								// The request stays pending, with ringtoneType and trackIndex
								// kept, until onRequestPermissionsResult resets them.
								return;
							default:
								// Cancel or any other button abandons the request by resetting
								// both pending fields.
								ringtoneType = -1;
								trackIndex = -1;
						}
					}
	    		}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						ringtoneType = -1;
						trackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// The permission is granted, do the original action
			switch (type) {
				case RINGTONE_REQUEST_CODE:
		    		setTrackAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
		    		break;
				case NOTIFICATION_REQUEST_CODE:
		    		setTrackAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
		    		break;
				case ALARM_REQUEST_CODE:
		    		setTrackAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
		    		break;
				default:
					break;
			}
			ringtoneType = -1;
			trackIndex = -1;
		}
	}

	/**
	 * Used when canWriteSettings is false. OK opens the system screen for modifying settings with
	 * request code 50, and onActivityResult continues with requestStorageThenSet once the grant is
	 * present.
	 */
	private void requestWriteSettingsThenSet(final int type,
											 final int selectedIndex) {
		ringtoneType = type;
		trackIndex = selectedIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Let the user allow modifying system settings; the result arrives in onActivityResult().
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package URI makes the settings screen open on this app's own entry.
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev717264.app887919"));
						startActivityForResult(settingsIntent, 50);
						return;
					default:
						ringtoneType = -1;
						trackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ringtoneType = -1;
				trackIndex = -1;
			}
		});
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, not a live stream, and, for a ringtone only, a phone present. Each failure shows its
	 * own long toast. On success the item, the playlist folder and the RingtoneManager type go to
	 * SetRingtoneService, which does the work.
	 */
	private void setTrackAsSound(int selectedIndex, int soundType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							soundTypeLabel(soundType)),
							Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(selectedIndex)) {
				item = playlist.getItem(selectedIndex);
			}
			if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    soundTypeLabel(soundType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                }
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their label strings; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String soundTypeLabel(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: "+String.valueOf(soundType));
        }
        return getString(resId);
    }

    /**
     * Only MEDIA_MOUNTED counts as usable; read-only and other states give false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED
            .equals(Environment.getExternalStorageState());
    }

    /**
     * The text is kept in trackText even when the view is missing, so it can be saved to the
     * bundle and compared with the no-track string later.
     */
    private void setTrackTitle(String text) {
        trackText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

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
     * The pause button shows only when playing is true and the service holds this screen's
     * playlist; otherwise the play button shows. Example: a service playing another screen's
     * playlist still leaves the play button here.
     */
    private void setPlayButtonsVisible(boolean playing) {
        boolean show = (playing && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the time visible again after stopping, since the blink may stop on its hidden phase.
     * It does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

	/**
	 * One click listener serves both OK and Cancel, so each listener tells them apart by which;
	 * back or an outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String msg,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Builds the text inside the listening_to string. With a title, the present artist, album and
	 * year follow in brackets, comma separated. Example: title Song, artist A, year 1999 and no
	 * album gives Song (A, 1999). Remote items append a space and the URI. Without a title the URI
	 * alone is used, or an empty string when there is no URI.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			if (title != null && title.length() > 0) {
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					result = title + " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				} else {
					result = title;
				}
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/*
	 * Service connection for the audio cache
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The service instance is taken from the binder's serviceRef; the cache file is then
			// switched and the old file merged before the sync runs, so the sync sees the merged
			// entries.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeAndDelete(CACHE_FILENAME_TO_MERGE);
			// A new CacheSyncTask runs on each connection; onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio460612.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Marks the cache service as gone; audioCacheService itself is kept, so later calls
			// still reach the old instance.
			cacheBound = false;
			pendingTask = null;
		}
	};

	/*
	 * Service connection for the audio player
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The service object comes from the binder's serviceRef, like the cache connection
			// above.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			// The controls are redrawn from the service state first; a paused session of this
			// playlist restarts the blinking time.
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Set the playlist for auto-start.
            if (playlist != null && audioService != null) {
				// A service with no playlist or an empty one gets this playlist without auto-play.
				// If it already holds the same tracks, its object replaces the shown one and goes
				// into the adapter, so screen and service share one current index and state.
				Playlist service = audioService.getPlaylist();
                if (service == null || service.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(service)) {
                    playlist = service;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service);
                    }
                }
                // As in updateList, the requested track plays only if the service is stopped, or
                // paused on another playlist. Both requests are cleared here too.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
					// Unlike updateList, a pending auto-play here starts the first track without
					// checking the service state.
					playTrackAt(0);
                    autoPlayPending = false;
                }
            }

			// The icons are refreshed here because the mode getters may fall back to the service
			// once it exists.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Each tick flips the current time between visible and invisible. It is started when playback
	 * of this playlist is paused, and stopBlinking or onDestroy stops it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (textBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				textBlinkOn = !textBlinkOn;
			}
		}
	});

	/**
	 * Looks the seek bar up again on every call. Without a service, or when the service holds
	 * another playlist, all controls return to the idle look. Otherwise max, position and total
	 * time come from the service, and the one-second progressUpdater starts only while playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when none has been shown or
                    // the no-track text is showing, so a title set by a broadcast is kept.
                    if (titleView == null || trackText == null
                            || trackText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when the position is unknown; that case shows 0:00.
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
                        // progressUpdater reposts itself every second for as long as the service
                        // keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek, and only while
                // this playlist is the service's; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				setPlayButtonsVisible(audioService.isPlaying());
			}
		}
	}

    /**
     * Reschedules itself only while the service is playing, and stops once onStop clears seekBar
     * or the service reference is gone.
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
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Marks the index current, hands the playlist to the service, and asks it through an intent to
     * play that index. The item is read from the adapter, so nothing happens before updateList has
     * created it or when the index has no item. titleView is cleared so the next title update
     * finds the view again. Without a bound service it binds, and the connection callback redraws
     * the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(startIntent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio460612_activity_title);
	}

	/**
	 * A color of -1 leaves the background unchanged. buttonColor goes on to applyThemeColors,
	 * where -1 means take the toolbar theme's text color.
	 */
	@Override
	protected final void applyColors(int color, int buttonColor) {
		if (color != -1) {
			backgroundColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(buttonColor);
	}

	/**
	 * Overridden with an empty body, so the superclass version is not called.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The parameter shadows the field. -1 takes the toolbar theme's text color, and without a
	 * toolbar theme the field keeps its previous value. The secondary color is derived from the
	 * primary through the theme, or equals it when there is no theme. Transport buttons and times
	 * get the primary color; the shuffle and repeat indicators get the secondary.
	 */
	private void applyThemeColors(int primaryColor) {

		// Adjust toolbar theme color; -1 means take it from the toolbar theme.
		if (primaryColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}
		// Starts as the primary color, so without a toolbar theme both colors are the same.
		secondaryColor = this.primaryColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
		}

		// Music controls customization.
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.primaryColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.primaryColor);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.primaryColor);
		}
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Inflates the music controls, wires the buttons, sets up the list and restores saved state.
	 * It then either starts an asynchronous playlist load or builds the playlist from resources
	 * directly. Service binding and receiver registration wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio460612_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// inflate replaces the stub with the music_controls layout, after which the transport
			// buttons below can be found.
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not change its own size, so it can skip
		// relayout on updates.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareIndex == -1) {
			shareIndex = AppTheme.getThemeId(this);
		}

		// Get remembered state info.
		if (savedInstanceState != null) {
			// Restores the track info dialog state, the pending fetch item and the last empty
			// stream URI, so onPrepareDialog can rebuild whichever dialog was open.
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			trackText = savedInstanceState.getString(STATUS_TEXT);
			if (trackText != null) {
				setTrackTitle(trackText);
			}
			// Restoring refreshSpinning lets onCreateOptionsMenu restart a spinner that was
			// running before recreation.
			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Set playlist based on the intent.
		Intent intent = getIntent();
		// The auto-play track is read only on a fresh start, so a recreated activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// See if a playlist load is already pending, or create a new one.
		if (!Audio460612_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio460612_track_types, R.array.Audio460612_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge;
				// The age limit passed to loadPlaylist is 0 while a track info dialog or fetch is
				// being restored, and one day otherwise.
				if (showingTrackInfo || pendingItem != null) {
					maxAge = 0;
				} else {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist that needs no expanding is built synchronously from the four resource
				// arrays and shown at once, with the saved shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio460612/playlist_56";
				expander = expander.addTracks(this, R.array.Audio460612_track_files,
						R.array.Audio460612_track_titles,
						R.array.Audio460612_track_descriptions,
						R.array.Audio460612_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				updateList();
			}
		} else {
			// With a bundle, needRefresh and playlistExpandable keep their restored values; only a
			// fresh start recomputes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio460612_track_types, R.array.Audio460612_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion already running shows the spinner, or records the request until the
			// menu exists.
			if (Audio460612_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Record current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take both colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds each dialog once; onPrepareDialog fills it every time it is shown. Closing the info
	 * dialog clears showingTrackInfo, so it is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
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
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog aborts the running fetch and removes the dialog,
				// so the next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * One Toast is reused, so a quick second message replaces the first instead of queueing behind
	 * it.
	 */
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
	 * Called from the info task listeners. It clears the task state at once and posts the UI work
	 * to handler. Null or empty metadata gives only the item title. Otherwise a non-empty stream
	 * song title is appended after a blank line, and status, listener counts and bitrate fill the
	 * shoutcast section. Artist, album and year are always cleared, so those sections stay hidden.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			final AudioItem transmittedItem = item;
			final TrackMetadata transmittedMetadata = metadata;
			handler.post(new Runnable() {
				@Override
				public void run() {
					String msg;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The identity comparison treats the TrackMetadata.empty() marker and null
					// alike.
					if (transmittedMetadata == null || transmittedMetadata == TrackMetadata.empty()) {
						infoTitle = transmittedItem.title;
						msg = "";
					} else {
						String sep = System.getProperty("line.separator");
						if (transmittedMetadata.getSongTitle().length() > 0) {
							infoTitle = transmittedItem.title + sep + sep + transmittedMetadata.getSongTitle();
						} else {
							infoTitle = transmittedItem.title;
						}
						// Any non-zero status counts as online.
						msg = getString(transmittedMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
						msg += getString(R.string.metadata_current_listeners, transmittedMetadata.currentListeners, transmittedMetadata.uniqueListeners) + sep;
						msg += getString(R.string.metadata_peak_listeners, transmittedMetadata.peakListeners) + sep;
						msg += getString(R.string.metadata_max_listeners, transmittedMetadata.maxListeners) + sep;
						msg += getString(R.string.metadata_bitrate, transmittedMetadata.bitrate);
					}

					infoShoutcast = msg;

					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = transmittedItem.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(transmittedItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with the primary color; every other
	 * mode resets the plain shuffle icon in the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable, and the other modes use the plain repeat
	 * icon. The final setColorFilter replaces any filter set inside the switch, so ALL_TRACKS ends
	 * up in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
			}
			repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Called when a context menu item is selected.
	 *
	 * @param item The item that was selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row position travels as the menu item id and the action as the group id, as set up
		// in onCreateItemContextMenu; an id of -1 goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			AudioItem audioItem;
			Intent intent;
			int selection = item.getGroupId();
			switch (selection) {
				// For ringtone, notification and alarm sounds, the storage permission step comes
				// first when settings can be written; otherwise the settings grant is asked for
				// first.
				case 1:
					if (showRingtoneItem) {
						if (canWriteSettings()) {
							requestStorageThenSet(RINGTONE_REQUEST_CODE, trackIndex);
						} else {
							requestWriteSettingsThenSet(RINGTONE_REQUEST_CODE, trackIndex);
						}
					}
					break;
				case 2:
					if (showNotificationItem) {
						if (canWriteSettings()) {
							requestStorageThenSet(NOTIFICATION_REQUEST_CODE, trackIndex);
						} else {
							requestWriteSettingsThenSet(NOTIFICATION_REQUEST_CODE, trackIndex);
						}
					}
					break;
				case 3:
					if (showAlarmItem) {
						if (canWriteSettings()) {
							requestStorageThenSet(ALARM_REQUEST_CODE, trackIndex);
						} else {
							requestWriteSettingsThenSet(ALARM_REQUEST_CODE, trackIndex);
						}
					}
					break;
				case 4:
					if (showShareItem) {
						intent = null;
						int emptyExtraIds;
						if (playlist != null) {
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// Holds a string resource for the error toast, or 0 once the share
								// intent has been built.
								emptyExtraIds = 0;
								String shareMsg = describeTrack(audioItem);
								if (shareMsg.length() == 0) {
									shareMsg = getString(R.string.listening_to, AppTheme.getAppName(this, shareIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
							} else {
								emptyExtraIds = R.string.error_could_not_get_selected_item;
							}
						} else {
							emptyExtraIds = R.string.error_no_playlist;
						}
						if (emptyExtraIds != 0) {
							Toast.makeText(this, emptyExtraIds, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Download then play, for downloadable items that aren't live streams. A PLAY
				// intent for this index and playlist id is wrapped in a PendingIntent and handed
				// to the cache service as the autoplay intent, with a pending playlist load intent
				// attached. Each PendingIntent gets its own IdGenerator request code, so one does
				// not match and reuse another built from an intent differing only in extras.
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int pendingIntentId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String trackTitle = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID", currentPlaylist.playlistId);
							}
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX", Audio460612_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", trackTitle);
							}
							// Broadcast this playlist after loading it so
							// other activities can catch up.
							Intent loadIntent = Audio460612_PlaylistManager.createLoadIntent(this, "Audio460612_playlist.json");
							playIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// download is requested through an intent to AudioCacheService.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								buildEventTag();
								getString(R.string.Audio460612_activity_title);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Queues a background download for remote items that aren't live streams, with
				// autoplay off.
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13:
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the row, as a tap does.
				case 14:
				case 15:
					playTrackAt(trackIndex);
					buildEventTag();
					getString(R.string.Audio460612_activity_title);
					break;
				// Pause acts only when the row is the current track of the playlist the service
				// holds.
				case 16:
                    // Pause from context menu
                    if (audioService != null && playlist != null) {
                        boolean isServicePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                        if (isServicePlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
					break;
				case 17:
					// Stop from context menu
					if (audioService != null && playlist != null) {
						boolean isServicePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
						if (isServicePlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent startIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(startIntent);
						}
					}
					break;
				// Seeking back to 0 happens only when the row is the service's current track. The
				// cache item size is reset to 0 whenever the cache service is bound. Either change
				// redraws the list.
				case 18:
					// Reset progress from context menu
					if (audioService != null && playlist != null) {
						boolean isServicePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
						boolean adapterChanged = false;
						if (isServicePlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
							}
							adapterChanged = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
							adapterChanged = true;
						}
						if (adapterChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Removes the row's cached file directly through the bound service, or through a
				// DELETE intent otherwise.
				case 19:
					// Remove from cache from context menu
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE", null,
												getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Stores the item and shows the progress dialog; onPrepareDialog then starts the
				// matching fetch.
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called to create the options menu.
	 *
	 * @param menu The options menu.
	 * @return true if the menu should be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh action is kept only when needRefresh is set, and a spinner requested earlier
		// starts now that the item exists. The result is the superclass createOptionsMenu result.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
		} else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running info fetch and drops the service reference; stopping the blink timer keeps
	 * its runnable from touching the time view afterwards.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// Make sure things are disposed of.
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (ringtoneType != -1 &&
						trackIndex != -1) {
						requestStorageThenSet(ringtoneType, trackIndex);
					}
				} else {
					ringtoneType = -1;
					trackIndex = -1;
				}
				break;
			}

			default:
				break;
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the back button is pressed.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * When this playlist is the service's, the transport buttons act through service intents.
	 * Otherwise prev and next only move the shown playlist's current index and redraw the list.
	 * Play always hands this playlist to the service first.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			int id = v.getId();
			if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        // Play starts at the playlist's current index, or at 0 when there is no
                        // playlist.
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    startIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    buildEventTag();
                    getString(R.string.Audio460612_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for the
                // new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first so updateList can scroll back to it after the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				buildEventTag();
				getString(R.string.Audio460612_activity_title);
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
				String shareMsg = "";
				// Share prefers the service's now-playing text and, for remote items, its URI.
				// Without a prepared service it describes the playlist's current track, and with
				// nothing else it uses the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareMsg = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (shareMsg.length() > 0) {
							shareMsg += " ";
						}
						shareMsg += current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMsg = describeTrack(playlist.getCurrentItem());
				}
				if (shareMsg.length() == 0) {
					shareMsg = getString(R.string.listening_to, AppTheme.getAppName(this, shareIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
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
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Unhandled items, and items whose handled flag is false, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Called when an activity is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		// Returning to a stopped screen with an expandable playlist: an EXPANDED manager status
		// expands again, and SAVED reloads the file with a one-day age limit.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio460612_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
		}
	}

	@Override
	public void onStart() {
		// Binds both services at most once per start and registers the three local receivers, then
		// draws the controls from whatever service reference is present.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// One pair of flags guards both bindings, so the audio and cache services are bound and
		// unbound together.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev717264.app887919.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// These actions are handled by AudioServiceReceiver, which ignores them while the
			// service holds another playlist.
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves the scroll position each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, the title falls back to the no-title text. The artist, album, year,
	 * shoutcast and description sections are each shown with their text when non-empty and set
	 * GONE otherwise. For the progress dialog, it starts the fetch that suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        if (infoTitle != null && infoTitle.length() > 0) {
                            view.setText(infoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading, line;
                    TextView text;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String data = infoArtist;
                    if (data != null && data.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(data);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }


                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    data = infoAlbum;
                    if (data != null && data.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(data);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    data = infoYear;
                    if (data != null && data.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(data);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    data = infoShoutcast;
                    if (data != null && data.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(data);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    data = infoDescription;
                    if (data != null && data.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(data);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so the scroll runs after the text has been laid
                                        // out, when the restored offset can take effect.
                                        scrollView.scrollTo(0, infoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            // Live streams are fetched with StreamInfoTask unless their URI is the one that last
            // gave empty metadata, in which case empty info is shown at once. Asset items are read
            // through an AssetFileDescriptor, and every other item through RemoteInfoTask.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
				if (item != null) {
					TrackInfoTask.Listener listener;
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackMetadata metadata) {
									// An empty result remembers the stream URI, so reopening info
									// for the same stream skips the fetch and shows the title
									// only.
									if (metadata == TrackMetadata.empty()) {
										lastBadHtml = item.uri;
										showTrackInfo(item, TrackMetadata.empty());
										return;
									}
									showTrackInfo(item, metadata);
								}

							};
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								// For non-stream items, empty metadata closes the progress dialog
								// and toasts the item description, or the no-info text when there
								// is none.
								if (metadata == TrackMetadata.empty()) {
									infoTask = null;
									pendingItem = null;
									if (handler != null) {
										final AudioItem transmittedItem = item;
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												String errorMessage = transmittedItem.description;
												if (errorMessage == null || errorMessage.length() == 0) {
													errorMessage = getString(R.string.track_has_no_info);
												}
												Toast.makeText(Audio460612.this, errorMessage,
																Toast.LENGTH_LONG).show();
											}

										});
									}
									return;
								}
								showTrackInfo(item, metadata);
							}

						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								String path = item.uri;
								// Asset paths are prefixed with the playlist folder. Example:
								// folder Audio460612/playlist_56 and uri a.mp3 open
								// Audio460612/playlist_56/a.mp3; an empty folder leaves the uri
								// unchanged.
								String folder = playlist != null ? playlist.folder : "Audio460612/playlist_56";
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											String errorMessage = item.description;
											if (errorMessage == null || errorMessage.length() == 0) {
												errorMessage = getString(R.string.track_has_no_info);
											}
											Toast.makeText(Audio460612.this, errorMessage,
															Toast.LENGTH_LONG).show();
										}

									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, for example a restored dialog whose fetch had already
					// ended, the progress dialog is simply closed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}

						});
					}
				}
            }
                break;
            default:
                break;
		}
	}

	/**
	 * False for a null URI or the remembered one, and true otherwise, including when nothing has
	 * been remembered yet.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Called to prepare options menu.
	 *
	 * @param menu The menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle and repeat modes each time the
		// menu opens.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem submenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				int subMenuId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						subMenuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						subMenuId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem submenuItem = subMenu.findItem(subMenuId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type code, and on a grant the sound is set for the remembered
	 * trackIndex. An empty result array means the request was cancelled. The pending request is
	 * cleared afterwards in every case, denial included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
					String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
		        }
				break;
			}

			case NOTIFICATION_REQUEST_CODE: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
				break;
			}

			case ALARM_REQUEST_CODE: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
		        }
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
	    }
		ringtoneType = -1;
		trackIndex = -1;
	}

	/**
	 * Called to save the current state of the activity.
	 *
	 * @param outState the Bundle in which to save state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The dialog's scroll offset is read only while the info dialog is showing; otherwise no
		// entry is written and onCreate reads 0.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View infoScroll = trackInfoView.findViewById(R.id.scrollview);
			if (infoScroll != null) {
				infoScrollY = infoScroll.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, infoTitle);
		outState.putString(TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(TRACK_INFO_ARTIST, infoArtist);
		outState.putString(TRACK_INFO_YEAR, infoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, trackText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the sync task, unbinds both services, unregisters the receivers, drops the cached
	 * views and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
            if (!Audio460612_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both services were bound together under these flags in onStart, so both are unbound
		// here.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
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
		// Dropping the cached views makes the next start look them up again, and it ends the
		// progressUpdater loop.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change keeps a non-configuration instance; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Negative positions are ignored; any other row plays, as context group 14 does.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventTag();
        getString(R.string.Audio460612_activity_title);
    }

	/**
	 * Always returns audio_event.
	 */
	private static String buildEventTag() {
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Fills the context menu of a playlist row.
     *
     * @param menu The context menu to fill.
     * @param position The position of the row in the playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this screen's playlist. State changes
	 * update buttons, time, blinking and title and then redraw the list; position and text
	 * broadcasts update only their own views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String messageFmt;
			String state;

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
				intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
				switch (playState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						setPlayButtonsVisible(true);
						stopBlinking();
						break;

					case Paused:
						setPlayButtonsVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtonsVisible(false);
						stopBlinking();
						// After a stop the title is cleared unless it already shows the no-track
						// text.
						if (trackText != null && !trackText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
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
				String newText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& trackText != null && !trackText.equals(getString(R.string.no_track))) {
					newText = "";
				}
				setTrackTitle(newText);
			} else if ("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do; the state change broadcasts update the controls.
			} else if ("com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
				messageFmt = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
				if (messageFmt != null) {
					setTrackTitle(messageFmt);
				}
			}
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
	 * Takes the playlist that the manager publishes through its static current slot. Loaded and
	 * expanded results keep the screen's shuffle and repeat modes, sync the service and rebuild
	 * the list; a loaded playlist is also saved again and the playback controls redrawn. Not
	 * loaded leads to an expansion, and both expansion end and expansion error stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean sameService;
			Playlist.RepeatMode oldRepeatMode;
			Playlist.ShuffleMode oldShuffleMode;
			Playlist newPlaylist;

			if ("com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it is true when the service is
				// bound and either has no playlist or held the old list's tracks; such a service
				// then receives the new object.
				sameService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read first so the new playlist takes the screen's current modes
				// rather than those it was saved with.
				oldRepeatMode = getRepeatMode();
				oldShuffleMode = getShuffleMode();
				newPlaylist = Audio460612_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				sameService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				oldRepeatMode = getRepeatMode();
				oldShuffleMode = getShuffleMode();
				newPlaylist = Audio460612_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev717264.app887919.Audio460612.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
				if (status != null) {
				    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				    // is acted on.
				    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	//---- Ad Popup Support ----//

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	/**
	 * Walks the playlist on a worker thread and reconciles each cache entry with the files on disk
	 * and with what the service is playing. It returns true when any entry changed, so
	 * onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by the cache connection before execute; every field read in the loop goes through
		 * it.
		 */
		Audio460612 activity;

		@Override
		protected Object doInBackground(Object[] params) {

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				boolean changeNotify = false;
				String uri;

				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem;

					if (isServicePlaylist) {
						serviceItem = activity.audioService.getCurrentItem();
					} else {
						// The value doesn't matter here, since every use of isServiceItem is also
						// gated on isServicePlaylist.
						serviceItem = AudioItem.empty();
					}

					int index, maxIndex;

					for (index = 0, maxIndex = activity.playlist.size(); index < maxIndex; index++) {
						// Cancellation is checked once per row, so onStop ends the pass at the
						// next item.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						uri = item.uri;
						boolean isServiceItem = item.isSameAs(serviceItem);

						if (activity.audioCacheService.hasCacheItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// An entry flagged as downloaded whose file is missing is unflagged.
							// With caching disabled or no file name, the file counts as missing.
							if (cacheItem.downloaded) {
								boolean itemExists = false;
								if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String cachePath = activity.audioCacheService.getItemPath(cacheItem.fileName);
									File fileCacheFile = new File(cachePath);
									itemExists = fileCacheFile.exists();
								}
								if (!itemExists) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									changeNotify = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean itemExists = false;
								if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String cachePath = activity.audioCacheService.getItemPath(cacheItem.fileName);
									File fileCacheFile = new File(cachePath);
									itemExists = fileCacheFile.exists();
								}
								if (itemExists) {
									activity.audioCacheService.setItemDownloaded(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changeNotify = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// With auto-download on, queued entries are queued again, but only for
							// downloadable items that aren't live streams.
							if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING state left on a row that isn't the
								// service's current item becomes STOPPED.
								if (!isServicePlaylist || !isServiceItem) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changeNotify = true;
								}
							}
						}

						if (isServicePlaylist) {
							// The service's current item is marked STREAMING or PLAYING while it
							// plays, or PAUSED while paused; a stopped service leaves its state
							// unchanged.
							if (isServiceItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changeNotify = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changeNotify = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the same file checks run, and play states are left
					// untouched.
					int index, maxIndex;

					for (index = 0, maxIndex = activity.playlist.size(); index < maxIndex; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						uri = item.uri;

						if (activity.audioCacheService.hasCacheItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								boolean keepMarked = false;
								if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String cachePath = activity.audioCacheService.getItemPath(cacheItem.fileName);
									File fileCacheFile = new File(cachePath);
									keepMarked = fileCacheFile.exists();
								}
								if (!keepMarked) {
									activity.audioCacheService.setItemDownloaded(uri, false);
									changeNotify = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean unmark = false;
								if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									String cachePath = activity.audioCacheService.getItemPath(cacheItem.fileName);
									File fileCacheFile = new File(cachePath);
									unmark = fileCacheFile.exists();
								}
								if (unmark) {
									activity.audioCacheService.setItemDownloaded(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changeNotify = true;
							}
						}
					}

				}

				return changeNotify;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns a boxed boolean on every path, so the cast holds; a cancelled
			// task doesn't redraw.
			Boolean changeNotify = (Boolean) result;

			if (!isCancelled() && changeNotify && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

}
