/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the loaded playlist from string-array resources, and saving it to a file. Each
 * step records a PlaylistStatus in a field and in private shared preferences under the key STATUS,
 * so other components can query it through readStatus and the static helpers without binding to
 * the service. Results go out as local broadcasts, and the current playlist is kept in a static
 * field that outlives each service instance. A cancel intent is handled in onStartCommand on the
 * main thread, which marks the active loader or expander as cancelled while the worker thread is
 * still busy.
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

public class Audio460568_PlaylistManager extends IntentService {
	
    public final static String ACTION_PLAYLIST_LOAD = "com.mivorio.dev717264.app887919.Audio460568.PlaylistManager.action.LOAD";
    public final static String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev717264.app887919.Audio460568.PlaylistManager.action.EXPAND";
    private final static String ACTION_PLAYLIST_SAVE = "com.mivorio.dev717264.app887919.Audio460568.PlaylistManager.action.SAVE";
    private final static String ACTION_PLAYLIST_CANCEL = "com.mivorio.dev717264.app887919.Audio460568.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460568.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460568.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460568.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev717264.app887919.Audio460568.PlaylistManager.broadcast.ERROR";
	
    private final static String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    /**
     * Set by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile; it holds the last loader created, which may
     * already be finished.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;	// has this task been cancelled?
    /**
     * Static, so it outlives this instance: IntentService stops itself once its queue is empty,
     * and a later EXPAND or SAVE intent, or getLoadedPlaylist, still finds the playlist stored by
     * an earlier load.
     */
    private static Playlist loadedPlaylist;	// the loaded playlist data
    /**
     * Holds the value last passed to setStatus; sendErrorBroadcast and the not-loaded broadcast
     * copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio460568_PlaylistManager() {
        super("Audio460568_PlaylistManager");
    }

	/**
	 * Builds an explicit intent for this service with a max age of 0, which turns off the
	 * staleness check in loadPlaylist; an intent without that extra gets the 24 hour default
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String playlistXmlFileName) {
    	Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
                null,
                context,
                Audio460568_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, playlistXmlFileName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast path depends on it, and onCreate runs before the
		// first intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled unless the status is SAVING, so
		// destroying the service interrupts a load but not a save.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }
        final String action = intent.getAction();
        if (ACTION_PLAYLIST_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000
            // ms; intents from createLoadIntent carry 0.
            final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);	// 24 hours
            if (playlistFileName == null || "".equals(playlistFileName)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
        		sendErrorBroadcast(playlistFileName, null);
            	return;
            }
            final Playlist result = loadPlaylist(playlistFileName, maxAgeInMillis);
        	// Checked after loading because a cancel intent can arrive on the main thread while
        	// loadPlaylist runs; any of these flags reports CANCELLED_LOADING and discards
        	// whatever was read.
        	if (cancelled || (loader != null && loader.isCancelled()) 
        		|| (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
        		sendErrorBroadcast(playlistFileName, null);
        		return;
        	}
            // On a null result the status set inside loadPlaylist, such as NOT_FOUND, STALE or
            // ERROR_LOADING, is sent along so receivers can tell why nothing was loaded.
            if (result == null) {
    			Intent bcIntent = new Intent();
    			bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
    			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra(EXTRA_STATUS, status.name());
				bcIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    			broadcastManager.sendBroadcast(bcIntent);
            	return;
            }
            if (result != null) {
				Intent bcIntent = new Intent();
				bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	// The static field is replaced only on success, so a failed load leaves any
            	// earlier playlist in place.
            	loadedPlaylist = result;
				bcIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				bcIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				broadcastManager.sendBroadcast(bcIntent);
            }
        } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Reading the static field once into a local keeps the whole expansion on one playlist
        	// even if setLoadedPlaylist replaces it meanwhile.
        	final Playlist playlist = loadedPlaylist;	// get copy of current playlist
			if (playlist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
        		sendErrorBroadcast(null, null);
				return;
			}
			final String loadedPlaylistId = playlist.id;
            // Each of the four ids must name a string-array resource; the default of 0 names none,
            // so getStringArray cannot resolve it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns saving off; a null name leaves the flag as given, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(fileName) ? false
            	: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist result = null;
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		sendErrorBroadcast(null, playlist.id);
        		return;
        	} else if (playlist != null) {
            	final Resources resources = getResources();
                if (resources != null) {
                	// Stored in the field before expand runs so that onStartCommand and onDestroy
                	// can cancel it mid-run.
                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                	if (expander != null) {
            			final String[] files = resources.getStringArray(filesResId);
                		final String[] titles = resources.getStringArray(titlesResId);
                		final String[] descriptions = resources.getStringArray(descriptionsResId);
                		final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Metadata that the resource arrays do not supply is carried over from the
						// loaded playlist.
						expander.description = playlist.description;
						expander.copyright = playlist.copyright;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
                        result = expander.expand(files, titles, descriptions, trackTypes).build();
                	}
                }
            }
        	// Checked after expand returns, since a cancel during the run can still leave a built
        	// result; that result is dropped and the stored playlist stays as it was.
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		sendErrorBroadcast(null, loadedPlaylistId);
        		return;
        	}
            if (result != null) {
            	setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
            	if (result != null) {
            		Intent bcIntent = new Intent();
        			bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The expanded playlist replaces the stored one before the broadcast is sent,
            		// so a receiver calling getLoadedPlaylist sees the new list.
            		loadedPlaylist = result;
        			bcIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        			broadcastManager.sendBroadcast(bcIntent);
            	}
                // Runs on the same worker thread after the expanded broadcast, so preferences move
                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                	savePlaylist(result, fileName);
                }
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
        		sendErrorBroadcast(null, loadedPlaylistId);
            }
        } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is stored when this intent is handled, which may come from
			// an earlier load, an expansion or setLoadedPlaylist.
			final Playlist playlist = loadedPlaylist;	// get copy of current playlist
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, playlistFileName);
        } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent is delivered, before it is queued
		// behind work in progress, so the loader and expander can be cancelled while they run;
		// cancelled stays true for the rest of this instance.
		if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf without a start id stops the service even with intents still queued;
			// onDestroy then cancels whatever is still active.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reports ERROR_SAVING without writing when there is no playlist or no usable file name.
	 * Otherwise it wraps the playlist in a new loader, stored in the field so onDestroy sees it,
	 * and lets loader.save write the file; an IOException is reported as ERROR_SAVING with the
	 * file name.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (playlist == null
			|| playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(playlistFileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(playlistFileName, null);
			}
		}
	}
	
	/**
	 * Reads the status that setStatus writes to the same preferences file, giving UNKNOWN if none
	 * was ever written; a stored name matching no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460568.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so a readStatus call from another component right after
		// this sees the new value.
		status = newStatus;
		saveStatusToPrefs("STATUS", status);
	}
	
	private void sendSavedBroadcast(String playlistFileName) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(bcIntent);
	}
	
	/**
	 * A null file name or id is left out of the intent rather than added as an extra; the current
	 * status name is always included so receivers can tell which step failed.
	 */
	private void sendErrorBroadcast(String playlistFileName, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ACTION_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			bcIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcIntent);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460568.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
			    editor.putString(key, value.name());
			    editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled and is fresh enough; every
	 * other outcome returns null with the reason in status, except a cancelled load, which leaves
	 * status at LOADING. Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
	 * before now the age exceeds the limit and the result is STALE; a timestamp in the future
	 * gives a negative age, also STALE; a max age of 0 skips the check.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeInMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
			try {
				// The current time is read before load runs, so the age is measured from when
				// loading began.
				long currentTimeInMillis = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long ageInMillis = currentTimeInMillis - loader.timestamp;
				if (maxAgeInMillis > 0
						&& (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified only for a playlist that passed both the failure and
				// age checks.
				AudioService.onPlaylistLoaded(result);
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
	    return result;
    }

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts LOADING and EXPANDING as busy but not SAVING, and reads the persisted status, so it
	 * reflects the last value written even after the service has stopped.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks to see if the playlist manager is busy saving or expanding
	 * in the background.
	 * @param context The context in which to check whether the playlist manager
	 *            is busy saving or expanding.
	 * @return true if the playlist manager is busy saving or expanding, false
	 *            if it's not busy.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Replaces the stored playlist that later EXPAND and SAVE intents and getLoadedPlaylist use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Shared prefix of the action and broadcast-action constants above, ending with the dot.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460568.PlaylistManager.";
	}

}
