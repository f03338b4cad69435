/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a status name and a filename or playlist
 * id. Each step records a PlaylistStatus in a volatile field and also in a private
 * SharedPreferences file, so other components can poll it through readStatus and the isX helpers
 * without reaching this instance. A loaded or expanded playlist is held in the static
 * currentPlaylist. Later expand and save requests read that playlist, so they only have something
 * to work on after a successful load, an expand, or a call to setCurrentPlaylist. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the running loader or expander
 * while the worker thread is still busy.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460777_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460777.PlaylistManager.";
	private LocalBroadcastManager localBroadcastManager;

	private static final String STATUS_PREF_NAME = "com.mivorio.dev717264.app887919.Audio460777.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because the main thread reads it in onDestroy while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age, so a load started
	 * from this intent never ends in STALE.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio460777_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);

		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	public Audio460777_PlaylistManager() {
		super("Audio460777_PlaylistManager");
	}

	/**
	 * These three fields are written on the worker thread and read or changed from onStartCommand
	 * and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with other classes
	 * through the accessors at the end.
	 */
	private static Playlist currentPlaylist;
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// While status is SAVING the loader is the one savePlaylist created, and it is left to
		// finish. Otherwise a loader that is still pending or running is marked CANCELLED through
		// its state field.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending()
					|| loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isPending()
					|| expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(null == intent) { return; }

		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent, while buildLoadIntent always passes 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if(filename != null && !"".equals(filename)) {
				final Playlist result = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after the load returns, so a cancel reported by the
				// flag, by the loader, or by an expander still held from an earlier expand becomes
				// CANCELLED_LOADING even if a playlist was read.
				if(cancelRequested
              		|| ((loader != null) && (loader.isCancelled()))
              		|| ((this.expander != null) && (this.expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
			    } else if (result != null) {
				    broadcastLoadSuccess(filename, result);
				} else {
      			// A null result without a cancel leaves whatever status loadPlaylist set, such as
      			// STALE, NOT_FOUND or ERROR_LOADING, and receivers get that status in
      			// EXTRA_STATUS.
      			final Intent notLoadedIntent = new Intent();
    				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    				localBroadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else {
        // Both a null and an empty filename end here.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
			}
		} else if(ACTION_EXPAND.equals(action)) {
		  setStatus(PlaylistStatus.EXPANDING);
		  // The static is read once into a local, so a concurrent setCurrentPlaylist cannot swap
		  // the playlist halfway through the expand.
		  final Playlist originalPlaylist = currentPlaylist;
		  if(originalPlaylist != null) {
    		final String id = originalPlaylist.id;
    		// All four array ids must be supplied. A missing extra defaults to 0, and
    		// getStringArray throws Resources.NotFoundException for that id.
    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// A null filename still passes this check, but savePlaylist then rejects it and
    		// reports ERROR_SAVING.
    		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		Playlist expandedPlaylist = null;
    		if(cancelRequested) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, originalPlaylist.id);
    			return;
    		} else if(originalPlaylist != null) {
        		final Resources resources = getResources();
            if(resources != null) {
                this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name );
                if(this.expander != null) {
                    final String[] files = 
                    		resources.getStringArray(filesResId);
                    final String[] titles = 
                    		resources.getStringArray(titlesResId);
                    final String[] descriptions = 
                    		resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = 
                    		resources.getStringArray(trackTypesResId);
                    // The playback state is copied from the original, so the expanded playlist
                    // keeps the same index, shuffle and repeat modes and position.
                    this.expander.currentIndex = originalPlaylist.getCurrentIndex();
                    this.expander.shuffleMode = originalPlaylist.shuffleMode;
                    this.expander.repeatMode = originalPlaylist.repeatMode;
                    this.expander.position = originalPlaylist.position;
                    expandedPlaylist = this.expander.expand(
                    		files, titles, descriptions, trackTypes).build(); 
                }
            }
      	}
      	// A cancel that reached the expander while expand ran takes priority over any result it
      	// built.
      	if(this.expander == null || !this.expander.isCancelled()) {
          	if(expandedPlaylist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
                final Intent expandedIntent = new Intent();
            		// AudioService receives the original playlist, before currentPlaylist is
            		// replaced by the expanded one.
            		AudioService.onPlaylistExpanded(originalPlaylist);
            		if(expandedPlaylist != null) {
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(expandedIntent);
            		}

            		// The save runs after the EXPANDED broadcast, so receivers see that broadcast
            		// first, and the status then moves on to SAVING and then SAVED or
            		// ERROR_SAVING.
            		if(saveAfterExpanding) {
            			savePlaylist(expandedPlaylist, filename);
            		}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, id);
    			}
		    } else {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
    		}
    	} else {
    	    // No current playlist, so the error broadcast carries neither a filename nor an id.
    	    setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
    	}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With nothing loaded this is null, and savePlaylist reports ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		} else if(ACTION_CANCEL.equals(action)) {
    	// Cancellation is handled in onStartCommand.
		}
		
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy. The cancel intent is still passed to super, and it reaches
	 * onHandleIntent later, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
  			cancelRequested = true;
  			if(loader != null) {
  				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  			}
  			if(expander != null) {
  				expander.cancel();
  			}
  			stopSelf();
  		}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the data is
	 * fresh enough; otherwise it returns null with the reason left in status. A cancelled load
	 * leaves the status at LOADING for onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
    if(null != loader) {
    	try {
        // Age is measured from the moment before the load started, compared with the loader's
        // timestamp.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled()
        		&& !loader.hasFailed()) {
          final long age = now - loader.timestamp;
          // With maxAge of one day (86,400,000 ms), a timestamp two hours old gives an age of
          // 7,200,000, which is FRESH. A timestamp 25 hours old gives 90,000,000, which is STALE
          // with a null result. A timestamp in the future gives a negative age and is STALE unless
          // maxAge is 0 or less.
          if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
              result = loader.readPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        			AudioService.onPlaylistLoaded(result);
        	   } else {
        			setStatus(PlaylistStatus.STALE);
        	   }
        } else if(loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
    	} catch(final FileNotFoundException fnfe) {
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch(final IOException ioe) {
    	    ioe.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    }
	return result;

	}

	/**
	 * currentPlaylist is set before the broadcast is sent, so a receiver calling
	 * getCurrentPlaylist sees the new playlist.
	 */
	private void broadcastLoadSuccess(final String filename, final Playlist playlist) {
		if(playlist != null) {
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(loadedIntent);
		}
	}

	/**
	 * EXTRA_STATUS comes from the current field, so callers set the status first. The filename and
	 * id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
  		errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void putStatusPref(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
		if(sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
		if(sharedPrefs != null) {
    		if(sharedPrefs.contains(STATUS_KEY)) {
    			final String persistedStatus = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
    			statusResult = PlaylistStatus.valueOf(persistedStatus);
    		}
		}

		return statusResult;
	}

	/**
	 * Like the two helpers below it, this reads the persisted status rather than the instance
	 * field, so it works from any ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		final boolean result = status == PlaylistStatus.LOADING ||
							   status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		final boolean result = status == PlaylistStatus.SAVING ||
				   status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every status change goes through here, which keeps the field and the preference in step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref(STATUS_KEY, status);
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING without touching the
	 * loader. Otherwise the loader field is replaced by one built from the playlist, which
	 * onDestroy leaves alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(null != loader) {
	        	try {
	        		loader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	        		broadcastPlaylistSaved(filename);
	        	} catch(final IOException ioe) {
	        		ioe.printStackTrace();
	        		setStatus(PlaylistStatus.ERROR_SAVING);
	        		broadcastError(filename, null);
	        	}
	        }
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

  /**
   * Lets other classes in the package set or read the shared playlist that expand and save
   * requests use.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
}
