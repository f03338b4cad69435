/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Load reads a stored file with Playlist.PlaylistLoader and checks its age. Expand
 * rebuilds the current playlist from four resource string arrays with Playlist.PlaylistExpander
 * and can then save it, and save writes the current playlist. Every status change goes through
 * setStatus, which stores it both in the field and in shared preferences, so the static status
 * queries work without a service instance. A cancel intent is acted on in onStartCommand, on the
 * main thread, and flags whatever request the worker is running.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio460686_PlaylistManager extends IntentService {
	/**
	 * Namespaces the actions and broadcasts, and with its trailing dot removed it is also the name
	 * of the shared preferences file that holds the status.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev717264.app887919.Audio460686.PlaylistManager.";
	public static String getKeyPrefix() { return KEY_PREFIX; }

	private static final String KEY_STATUS = "STATUS"; 	
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. A load intent falls back to this age limit only when it
	 * carries no max-age extra.
	 */
	public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	
    private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
    
    /**
     * Extra keys use their own fixed prefix rather than KEY_PREFIX, so receivers must read them
     * with exactly these strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
    
    /**
     * These are volatile because onStartCommand runs on the main thread and sets cancelled,
     * storage and expander while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * This is static, so it outlives any single service instance. It is replaced only after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Create an intent for loading a file into this {@link Audio460686_PlaylistManager}
	 * 
	 * @param context The {@link Context} to use for the intent
	 * @param filename The name of a file with selections to load. 
	 * 
	 * @return An intent for loading a named file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept the file however old it is, so this intent
		// never yields STALE.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460686_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Load an existing file from storage
	 * 
	 * @param filename The name of the file to load
	 * @param maxAgeMilliseconds The maximum age in milliseconds before the stored file counts as stale
	 * 
	 * @return The loaded {@link Playlist} or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
		if (storage == null) return playlist;
		
		try {
			// The clock is read before the load, so the age is measured from when the request
			// started rather than from when the read finished.
			long now = System.currentTimeMillis();
			storage.load(this, filename);
			// On a cancelled or failed read, playlist stays null. A failed read sets ERROR_LOADING;
			// a cancelled read leaves the status at LOADING, as set by onHandleIntent.
			if (!storage.isCancelled() && !storage.hasFailed())
			{
				long age = now - storage.timestamp;  
				// A zero or negative limit disables the age check. A negative age, meaning a
				// timestamp in the future, counts as stale. Example: limit 86,400,000, timestamp
				// 90,000,000 ms ago → age exceeds limit → STALE and null, and the playlist body is
				// never read.
				if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
					playlist = storage.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified only for a fresh read, and this happens before
					// onHandleIntent broadcasts the result.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			}
			else if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This reads the same preferences file that saveStatus writes, so the status is visible
		// across components and across service restarts.
		SharedPreferences p = context.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (p != null) {
			if (p.contains(KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(p.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Set the current playlist from within the package.
	 * 
	 * @param playlist The current {@link Playlist}.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips writing entirely. It records ERROR_SAVING
	 * and broadcasts an error whose filename may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) return;
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);				
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	 
	/**
	 * The field is set first because broadcastError and the not-loaded broadcast copy
	 * status.name() from it.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(KEY_STATUS, s);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
       	intent.setAction(BROADCAST_PLAYLIST_SAVED);
       	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
       	broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences p = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				e.commit();
			}
		}
	}

    /**
     * The broadcast carries the current status field, so callers set the status before calling
     * this. Filename and playlist ID are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
       	intent.setAction(BROADCAST_ERROR);
       	intent.addCategory(Intent.CATEGORY_DEFAULT);
       	intent.putExtra(EXTRA_STATUS, status.name());
       	if (filename != null) {
       		intent.putExtra(EXTRA_FILENAME, filename);
       	}
       	if (playlistId != null) {
       		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       	}
       	broadcastManager.sendBroadcast(intent);        	
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This and the next two queries read the persisted status, not an instance field, so any
	 * context can call them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast uses this manager, so it must exist before onHandleIntent runs.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader is left alone while the status is SAVING. Otherwise a running or pending loader
    	// is marked CANCELLED when the service is destroyed.
    	if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
    		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
	/**
	 * Create an {@link IntentService}
	 */
	public Audio460686_PlaylistManager() {
		super("Audio460686_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is validated, so status queries report
				// the request right away.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_PER_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancellation takes priority over any result. It can come from the
					// onStartCommand flag, the loader's own state or the expander, and it reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent notify = new Intent();
							notify.setAction(BROADCAST_PLAYLIST_LOADED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist gets the new one.
							currentPlaylist = playlist;
							notify.putExtra(EXTRA_FILENAME, filename);
							notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					       	broadcastManager.sendBroadcast(notify);
						}
					}
					else {
						Intent notify = new Intent();
						notify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						notify.putExtra(EXTRA_STATUS, status.name());
						notify.putExtra(EXTRA_FILENAME, filename);
				       	broadcastManager.sendBroadcast(notify);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					// Each resource ID defaults to 0 when the extra is absent, and 0 is not a
					// valid resource ID.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// Once onStartCommand has set cancelled, nothing resets it on this instance.
					// Every later expand request in the same instance stops here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander is seeded with the old playlist's ID, name and
							// metadata. The new tracks come only from the four resource arrays.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.subtitle = oldPlaylist.subtitle;
								expander.description = oldPlaylist.description;
								// The arrays are passed in the order files, titles, descriptions
								// and track types.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist, because currentPlaylist is not
						// replaced until the broadcast below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (playlist != null) {
							Intent notify = new Intent();
							notify.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					       	broadcastManager.sendBroadcast(notify);
						}
						if (saveAfterExpanding) {
							// The newly built playlist is saved, so the status moves EXPANDED →
							// SAVING → SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded even when savePlaylist is about to reject a null playlist or
				// empty filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
    	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is checked by the load and expand paths in onHandleIntent. Marking the
				// loader and cancelling the expander stops work already in progress.
				cancelled = true;
				if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				this.stopSelf();
			}
		}
		// The super call still queues the intent, so a cancel intent also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
