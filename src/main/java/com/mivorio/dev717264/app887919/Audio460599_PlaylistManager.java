package com.mivorio.dev717264.app887919;

import static com.mivorio.dev717264.app887919.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling all playlist related tasks such as loading,
 * expanding, and saving a playlist.
 */
public class Audio460599_PlaylistManager extends IntentService {
	// Keys used to identify important Intent actions and extras
	private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460599.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460599.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460599.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460599.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	
	// Keys used to identify our broadcasted Intents and their extras
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460599.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460599.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460599.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460599.PlaylistManager.broadcast.ERROR";

	// Shared preferences file and the key under which the status is stored
	private static final String SHARED_PREFERENCES_KEY = "com.mivorio.dev717264.app887919.Audio460599.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Fields used to manage the reading/writing/expanding and broadcasting of playlists
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand runs on the main thread and sets these while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistIo = null;
	private volatile Playlist.PlaylistExpander expandTask = null;
	private LocalBroadcastManager localBroadcaster = null;
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile boolean cancelled = false;

	public Audio460599_PlaylistManager() {
		super("Audio460599_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460599_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist accept the file however old it is, so the one-day default in
		// onHandleIntent never applies to these intents.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/*
	 * Loads a Playlist object with data from a file. If the file doesn't exist, is invalid, or its contents are
	 * older than maxAgeMillisecs, returns null. (If maxAgeMillisecs is zero or less, the file contents will be
	 * loaded regardless of age). The Playlist, if any, is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistIo = new PlaylistLoader();
		if (playlistIo != null) {
			try {
				long now = System.currentTimeMillis();
				
				// Reads the file's contents
				playlistIo.load(this, filename);
				
				// Verify that we haven't been cancelled in the meantime
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					// Check that the cached playlist isn't too old for our specified requirements
					long age = now - playlistIo.timestamp;
					// The age must also be non-negative, so a timestamp later than now counts as
					// stale. For example, with a limit of 86,400,000 ms, a file written two hours
					// ago has an age of 7,200,000 ms and is accepted.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						// Parse the loaded data
						playlist = playlistIo.readPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(STALE);
					}
				} else if (playlistIo.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				// A failure in parse() also lands here, so a parse error and a read error both end
				// as ERROR_LOADING.
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/*
	 * Reads this app's shared preferences to determine the current operational status
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = UNKNOWN;
		// The status is stored in preferences rather than only in the field, so other components
		// can query it through readStatus without a service instance.
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String savedStatus = prefs.getString(PREF_STATUS, UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that is not a constant. Renaming
			// a PlaylistStatus constant therefore breaks any value already stored under its old
			// name.
			result = PlaylistStatus.valueOf(savedStatus);
		}
		return result;
	}
	
	public static String getPrefsKeyPrefix() {
		return SHARED_PREFERENCES_KEY + ".";
	}
	
	/*
	 * Lets other components set the currentPlaylist field.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	 * Writes a Playlist object to filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			
			// Creates a new PlaylistLoader with this Playlist object
			playlistIo = new PlaylistLoader(playlist);
			if (playlistIo != null) {
				// Attempt to save and then update status
				try {
					playlistIo.save(this, filename);
					saved = true;
					setStatus(SAVED);
					// Notify other components
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Invalid input and a failed write both report ERROR_SAVING, and the filename sent with it
		// may be null.
		if (!saved) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/*
	 * Sets and persists the status of the IntentService
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		putStatusPref(PREF_STATUS, status);
	}
	

	/*
	 * These next methods are all for notifying interested receivers about actions and errors
	 */
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	private void putStatusPref(String key, PlaylistStatus v) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, v.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is sent, so callers must call setStatus before broadcasting an
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == LOADING || status == EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == SAVING || status == EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this, so it must be set before any intent is handled.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding that is still in progress
		if (status != SAVING) {
			if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
				playlistIo.state = LoaderState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Each intent tells a PlaylistManager task to start. When each task is finished, the
	 * PlaylistManager broadcasts a message about the success or failure of the task. (This is
	 * achieved through the use of a LocalBroadcastManager). The different tasks are:
	 * loading a playlist from a file, expanding a playlist with the contents of one or more
	 * resources that hold information about each of its tracks, or saving a playlist to a file.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcast = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 60000 × 60 × 24 = 86,400,000 ms, one day. It applies only when
				// the intent carries no max-age extra.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60000 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Verify that we haven't been cancelled in the meantime
					if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Send the loaded playlist to interested app components
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							String id = playlist.id;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
							localBroadcaster.sendBroadcast(broadcast);
						}
					} else {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Expand the playlist that is currently in memory
				Playlist source = currentPlaylist;
				if (source != null) {
					Playlist playlist = null;
					String id = source.id;
					// All four array ids must be supplied. The default of 0 is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expandTask = new PlaylistExpander(source.id, source.title);
							if (expandTask != null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								expandTask.author = source.author;
								expandTask.album = source.album;
								expandTask.genre = source.genre;
								expandTask.imageUrl = source.imageUrl;
								PlaylistExpander expander = expandTask.expand(files, titles, descriptions, trackTypes);
								playlist = expander.build();
							}
						}
					}
					// Verify that we haven't been cancelled in the meantime
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(EXPANDED);
						// Lets the AudioService know before interested app components are notified
						AudioService.onPlaylistExpanded(source);
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(broadcast);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever the shared playlist holds. If it is null, the request ends
				// with ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here -- cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled here because onHandleIntent only sees this intent after
				// the queued work before it has finished. The flag stays set for the rest of this
				// instance's life.
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
