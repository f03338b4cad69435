package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * step's status is stored in shared preferences so other components can check progress before
 * starting the service. Results go out as local broadcasts. Playlist objects pass through the
 * static sharedPlaylist field, not through intent extras.
 */
public class Audio460727_PlaylistManager extends IntentService {
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460727.PlaylistManager.";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS_PREFERENCES_NAME = "com.mivorio.dev717264.app887919.Audio460727.PlaylistManager";
	private static final String STATUS_PREFERENCES_KEY = "STATUS";


	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled; // indicates cancellation requested
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // the main outcome indicator
	private volatile Playlist.PlaylistLoader playlistFile; // the file and stream handler for reading or writing the playlist file
	private volatile Playlist.PlaylistExpander playlistBuilder; // the expander
	private LocalBroadcastManager broadcastManager; // used to send broadcasts to other components of the app
	/**
	 * Static so the playlist outlives each service instance. Broadcasts carry only its ID.
	 */
	private static Playlist sharedPlaylist; // the shared playlist object

	public Audio460727_PlaylistManager() {
		super("Audio460727_PlaylistManager");
	}

	/**
	 * Creates the intent used to trigger loading of the playlist
	 * @param context the context to use to create the intent
	 * @param filename the name of the playlist file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460727_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent falls back
		// to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return intent;
	}

	/**
	 * Returns the current status of the playlist loading and expansion process
	 * or UNKNOWN if the status has never been written
	 * @param context the context to use to get the status from shared preferences
	 * @return the last recorded status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statePreferences = context.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(statePreferences != null && statePreferences.contains(STATUS_PREFERENCES_KEY)) {
			// The stored string must match a PlaylistStatus constant name, because valueOf throws
			// for any other value. Renaming a constant therefore affects values already stored.
			result = PlaylistStatus.valueOf(statePreferences.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; // may get saved as part of expanding
	}

	/**
	 * Static accessor for the shared playlist
	 * @return the most recently loaded or expanded playlist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// a job is running instead of waiting behind it.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
        // The cancel intent is still queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only reads and writes outside SAVING are
		// cancelled.
		if(status != PlaylistStatus.SAVING) { // must finish saving because it's in a file operation
			if(playlistFile != null) {
				if(playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(playlistBuilder != null) {
			if(playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME); // simple playlist file
				// The default applies only when the extra is absent: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // one day
				Playlist result = null;
				if(filename != null && !"".equals(filename)) {
					result = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if(!cancelled && ((playlistFile == null || !playlistFile.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled()))) {
						if(result != null) {
							broadcastLoaded(result, filename);
						} else {
							broadcastErrorNotLoaded(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else { // no / bad filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever was last shared, so a load or setSharedPlaylist must
				// come first.
				final Playlist unexpandedPlaylist = sharedPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if(unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					// All four array IDs must be supplied. 0 is not a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME); // expanded playlist file
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(!cancelled) {
						if(unexpandedPlaylist != null) {
							final Resources resources = getResources();
							if(resources != null) {
								playlistBuilder = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if(playlistBuilder != null) {
									final String[] filenames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistBuilder.description = unexpandedPlaylist.description;
									playlistBuilder.imageUrl = unexpandedPlaylist.imageUrl;
									playlistBuilder.author = unexpandedPlaylist.author;
									playlistBuilder.link = unexpandedPlaylist.link;
									playlist = playlistBuilder.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						playlist = null;
						return;
					}
					
					// The return keeps a cancelled expansion from also sending an expanded or
					// error broadcast below.
					if(playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						// This replaces sharedPlaylist with the expanded playlist before any save
						// starts.
						broadcastExpanded(playlist);
						if(doSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // no playlist loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME); // expanded playlist file
				// If nothing has been shared yet, playlist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the given filename
	 * @param filename the name of the file to load
	 * @param maxAge the max allowed age of the save file (0 or less for no limit)
	 * @return the loaded playlist or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it.
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
			try {
				// The time is taken before the header is read, so read time does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = now - playlistFile.timestamp;
					// With a limit, a timestamp in the future (negative age) is treated as stale.
					// For example, with maxAge 86,400,000 a file written two days ago gives age
					// about 172,800,000, so the status is STALE and null is returned.
					if(maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, which broadcastErrorNotLoaded then passes
				// along.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the given playlist to the given filename
	 * @param playlist the playlist to save
	 * @param filename the filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error status and broadcast below.
					return;
				} catch (IOException e) {
					// fall through to error case
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first because the broadcast methods read it. The preference copy is for
	 * readStatus callers outside this service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		writeStatus(STATUS_PREFERENCES_KEY, newStatus);
	}

	/**
	 * Writes the given status to shared preferences to record the last status for testing before starting the service in the future
	 * @param prefKey the key to use to store the status
	 * @param newStatus the new status value
	 */
	private void writeStatus(String prefKey, PlaylistStatus newStatus) {
		SharedPreferences statusRecord = getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(statusRecord != null) {
			SharedPreferences.Editor editor = statusRecord.edit();
			if(editor != null) {
				editor.putString(prefKey, newStatus.name());
				// commit writes synchronously, so the stored status is on disk before the next
				// broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the "playlist saved" broadcast message
	 * @param filename the filename the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends out the "expanded" broadcast
	 * @param playlist the expanded playlist
	 */
	private void broadcastExpanded(Playlist playlist) {
		if(playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Expanded results replace the shared playlist the same way loaded results do.
			sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Sends the "playlist loaded" broadcast message
	 * @param playlist the resulting loaded playlist
	 * @param filename the filename of the loaded (unexpanded) playlist
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if(playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// the playlist itself is shared through sharedPlaylist, the broadcast carries its ID
			sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Sends the "playlist load error" broadcast message
	 * @param result the resulting loaded playlist
	 * @param filename the filename of the loaded (unexpanded) playlist
	 */
	private void broadcastErrorNotLoaded(Playlist result, String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the "playlist error" broadcast message, optionally containing the filename of the loaded (unexpanded) playlist
	 * @param filename the filename of the loaded (unexpanded) playlist
	 * @param playlistId the playlist ID to include in the message
	 */
	private void broadcastError(String filename, String playlistId) {
		// Status is always included. filename and playlistId are added only when non-null, so
		// receivers must handle either being absent.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
