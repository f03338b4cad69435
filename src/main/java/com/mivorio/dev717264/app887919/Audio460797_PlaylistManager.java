/*
 * Runs playlist loading, saving and expanding as queued background requests, and reports each
 * outcome to the app through local broadcasts. Callers send LOAD, SAVE or EXPAND intents, which
 * onHandleIntent processes one at a time on the worker thread. onStartCommand handles CANCEL on
 * the main thread by flagging whichever loader and expander are in use. The current playlist lives
 * in a static field that successful loads and expansions replace and that saves and expansions
 * read. Every status change is written to shared preferences, so other components can poll
 * progress through the static isLoading, isSaving and isExpanding helpers.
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

public class Audio460797_PlaylistManager extends IntentService {

	/**
	 * Actions of the local broadcasts sent to report results; receivers match on these strings.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys carried both by request intents and by result broadcasts.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Request actions handled by onHandleIntent, except CANCEL, which takes effect in
	 * onStartCommand.
	 */
	public static final String INTENT_ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.action.LOAD";
	public static final String INTENT_ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.action.SAVE";
	public static final String INTENT_ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.action.EXPAND";
	public static final String INTENT_ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460797.PlaylistManager.action.CANCEL";
	
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic. It is the default maximum
     * age when a LOAD intent has no age extra.
     */
    private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;
    
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Once set by a CANCEL request, nothing resets it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Static so it outlives each service instance and is reachable through getSharedPlaylist. SAVE
	 * and EXPAND work on whatever it holds when their intent is handled.
	 */
	private static Playlist sharedPlaylist = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
	 * use it.
	 */
	private LocalBroadcastManager broadcaster;
	
    public Audio460797_PlaylistManager() {
          super("Audio460797_PlaylistManager");
    }

	/**
	 * Method to create an Intent to ask the PlaylistManager to load a playlist from a file.
	 */
		
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio460797_PlaylistManager.INTENT_ACTION_LOAD, null, context, Audio460797_PlaylistManager.class);
		intent.putExtra(Audio460797_PlaylistManager.EXTRA_FILENAME, filename);
		// Passing 0 turns off the age check in loadPlaylist, unlike an intent without this extra,
		// which gets the one-day default.
		intent.putExtra(Audio460797_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
		
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field rather than a local so that a CANCEL request or onDestroy can mark
		// this loader cancelled while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before loading, so the age is measured from when the
				// request started rather than from when the file finished reading.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, the status stays LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAgeMillis of 0 or less accepts any age. Otherwise the file must be no
					// older than the limit, and a timestamp in the future (negative age) counts as
					// stale. Example: with the one-day default of 86,400,000, a file saved
					// 90,000,000 ms ago is STALE and null is returned.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh read reaches AudioService. Stale, failed, missing and
						// cancelled loads all return null.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file and "STATUS" key that storeStatus writes. Because
		// storeStatus stores name(), valueOf maps the value back to the enum constant.
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPreferencePrefix() {
		// The preferences file name used by readStatus and storeStatus, followed by a dot.
		return "com.mivorio.dev717264.app887919.Audio460797.PlaylistManager" + ".";
	}

	static void setSharedPlaylist(final Playlist playlist) {
		Audio460797_PlaylistManager.sharedPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, String filename) {
		// A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING. The
		// error broadcast may then carry no filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader in the field. onDestroy skips cancelling the loader
			// while the status is SAVING, so a save in progress is not flagged.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// Both the in-memory field and the stored copy change together. broadcastError reads the
		// field, so each caller sets the status before broadcasting.
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio460797_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio460797_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void storeStatus(String preferenceKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460797.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preferenceKey, status.name());
				// commit writes synchronously, so a readStatus from another component right after
				// this sees the new status.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Audio460797_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent here is whatever setStatus last stored, such as ERROR_SAVING or
		// CANCELLED_LOADING.
		broadcast.putExtra(Audio460797_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Audio460797_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio460797_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving for these checks.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
   
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Loader work is flagged cancelled unless a save is under way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
    }
	
    /**
   	 * This method is invoked on the worker thread with a request to process.
   	 * Only one Intent is processed at a time, but the processing happens on a
   	 * worker thread that runs independently from other application logic.
   	 * So, if this code takes a long time, it will hold up other requests to
   	 * the same IntentService, but it will not hold up anything else.
   	 */
    @Override
    protected void onHandleIntent(Intent intent) {
          if (intent != null) {
        		final String action = intent.getAction();
          		if (INTENT_ACTION_LOAD.equals(action)) {
          			setStatus(PlaylistStatus.LOADING);
          			final String filename = intent.getStringExtra(EXTRA_FILENAME);
          			// A missing extra defaults to one day. createLoadIntent always sends 0
          			// instead.
          			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MS);
          			if (filename == null || "".equals(filename)) {
          				// Broadcast an error.
          				setStatus(PlaylistStatus.ERROR_LOADING);
          				broadcastError(filename, null);
          			} else {
          				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          				// Cancellation is checked first, so a CANCEL that arrives during loading
          				// is reported as CANCELLED_LOADING even if a playlist was read.
          				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
          					// Cancelling or stopping, so broadcast an error.
          					setStatus(PlaylistStatus.CANCELLED_LOADING);
          					broadcastError(filename, null);
          				} else if (playlist == null) {
          					// Broadcast that the playlist could not be loaded.
          					Intent broadcast = new Intent();
          					broadcast.setAction(Audio460797_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
          					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          					// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
          					// or ERROR_LOADING, so receivers can tell why nothing was loaded.
          					broadcast.putExtra(Audio460797_PlaylistManager.EXTRA_STATUS, status.name());
          					broadcast.putExtra(Audio460797_PlaylistManager.EXTRA_FILENAME, filename);
          					broadcaster.sendBroadcast(broadcast);
          				} else {
       						broadcastLoaded(filename, playlist);
          				}
          			}
          		} else if (INTENT_ACTION_SAVE.equals(action)) {
          			setStatus(PlaylistStatus.SAVING);
          			final String filename = intent.getStringExtra(EXTRA_FILENAME);
          			// Saves the shared playlist as it stands. If nothing has been loaded or set,
          			// savePlaylist reports ERROR_SAVING.
          			savePlaylist(sharedPlaylist, filename);
          		} else if (INTENT_ACTION_EXPAND.equals(action)) {
          			setStatus(PlaylistStatus.EXPANDING);
          			// The original is kept because playlist is later replaced by the expanded
          			// copy, while AudioService.onPlaylistExpanded is given this source.
          			final Playlist sourcePlaylist = sharedPlaylist;
          			Playlist playlist = sourcePlaylist;
          			if (playlist != null) {
          				final String playlistId = playlist.id;
          				// Each resource id defaults to 0 when its extra is absent.
          				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	       				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	       				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	       				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	       				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	       				// An empty filename turns off the save. A null filename still lets the
	       				// flag through, and savePlaylist then reports ERROR_SAVING.
	       				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		              	// A CANCEL received before this request started stops it here, before any
		              	// resources are read.
		              	if (cancelled) {
           					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
           					broadcastError(null, playlist.id);
		              		playlist = null;
		              		return;
           				} else {
          					if (playlist == null) {
          						playlist = null;
          					} else {
          						Resources res = this.getResources();
           						if (res == null) {
		            				playlist = null;
		            			} else {
		           					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		               				if (expander == null) {
		               					playlist = null;
		               				} else {
			     	     				String[] files = res.getStringArray(filesResId);
			     	     				String[] titles = res.getStringArray(titlesResId);
			     	     				String[] descriptions = res.getStringArray(descriptionsResId);
   			     	     				String[] trackTypes = res.getStringArray(trackTypesResId);
	           							// Metadata that expand does not take as arguments is
	           							// copied from the source playlist so the built playlist
	           							// keeps it.
	           							expander.author = playlist.author;
	           							expander.imageUrl = playlist.imageUrl;
	           							expander.album = playlist.album;
	           							expander.genre = playlist.genre;
   			     	     				playlist = expander
			     	     					.expand(files, titles, descriptions, trackTypes)
			     	     					.build();
		               				}
          						}
	       					}
           				}
		             	// The expander may have been cancelled from the main thread during expand,
		             	// so this is checked before treating the result as success.
		             	if (expander != null && expander.isCancelled()) {
               				// Cancelling or stopping, so broadcast an error.
           					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
           					broadcastError(null, playlistId);
       					} else if (playlist != null) {
       						// Playlist fully loaded.
       						setStatus(PlaylistStatus.EXPANDED);
       						AudioService.onPlaylistExpanded(sourcePlaylist);
       						// broadcastExpanded also stores the expanded playlist as the shared
       						// one, so later SAVE requests write the expanded version.
       						broadcastExpanded(playlist);
       						if (saveAfterExpanding) {
           						savePlaylist(playlist, filename);
           					}
       					} else {
       						// Broadcast an error.
       						setStatus(PlaylistStatus.ERROR_EXPANDING);
       						broadcastError(null, playlistId);
       					}
          			} else {
      					setStatus(PlaylistStatus.ERROR_EXPANDING);
      					broadcastError(null, null);
      				}
          		} else if (INTENT_ACTION_CANCEL.equals(action)) {
          			// Does nothing since no processing was done. Actual cancellation of asynchronous processing
          			// is done in onStartCommand().
          		}
          }
    }
    
    @Override
	public int onStartCommand(Intent intent, int startFlags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// IntentService handles intents one at a time, so a queued CANCEL would only run after
    		// the current work. Acting here on the main thread reaches the loader or expander in
    		// use now.
    		if (INTENT_ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			stopSelf();
    		}
    	}
    	// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, startFlags, startId);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(Audio460797_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getSharedPlaylist on this broadcast get
			// the new playlist.
			sharedPlaylist = playlist;
			broadcast.putExtra(Audio460797_PlaylistManager.EXTRA_FILENAME, filename);
			broadcast.putExtra(Audio460797_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(Audio460797_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending for the same reason as in broadcastLoaded.
			sharedPlaylist = playlist;
			broadcast.putExtra(Audio460797_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

}
