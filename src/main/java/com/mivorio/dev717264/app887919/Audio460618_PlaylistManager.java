/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a local broadcast. Every status change is written both to a
 * field and to SharedPreferences, so the static helpers such as readStatus and
 * isLoadingOrExpanding can query progress from other components without a service reference. The
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests read,
 * so an expand or save needs a successful load or setCurrentPlaylist first. Cancellation is
 * flagged from onStartCommand, which runs outside the worker queue.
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

public class Audio460618_PlaylistManager extends IntentService {

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460618.PlaylistManager.broadcast.PLAYLIST_LOADED"; // Broadcast sent when a playlist is loaded
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; // Broadcast sent when a playlist is not loaded, either an error or not found
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460618.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; // Broadcast sent when a playlist is expanded
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460618.PlaylistManager.broadcast.PLAYLIST_SAVED"; // Broadcast sent when a playlist is saved
	static final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460618.PlaylistManager.broadcast.ERROR"; // Broadcast sent when an error occurs

	static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"; // Name of file to load or save
	static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID"; // Files string array resource id
	static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID"; // Titles string array resource id
	static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // Descriptions string array resource id
	static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // Track types string array resource id
	static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS"; // Maximum desired age of playlist in milliseconds
	static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // True to save playlist after expanding
	static final String INTENT_EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS"; // Operation status code string
	static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID"; // Playlist id

	static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460618.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460618.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460618.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460618.PlaylistManager.action.CANCEL";

	/**
	 * The product is 86,400,000, which fits in an int, so the multiplication does not overflow
	 * before widening to long.
	 */
	static final long MAX_AGE_DEFAULT = 1000*60*60*24; // 24 hours

	static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460618.PlaylistManager";
	static final String PREFS_STATUS = "STATUS"; // Operation status code string

	/**
	 * Static so the playlist outlives a single service instance; the service may be destroyed and
	 * recreated between intents in the same process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These three fields are volatile because onStartCommand and onDestroy change or read them on
	 * the main thread while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes loadPlaylist treat a playlist of any age as fresh, overriding
     * MAX_AGE_DEFAULT, which applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio460618_PlaylistManager.class);
    	loadIntent.putExtra(Audio460618_PlaylistManager.INTENT_EXTRA_FILENAME, fileName);
    	loadIntent.putExtra(Audio460618_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, (long)0);

    	return loadIntent;
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. On
     * cancel no status is set here, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	// Kept in a field rather than a local so onStartCommand and onDestroy can mark this loader
    	// cancelled while load is running.
    	store = new Playlist.PlaylistLoader();

		PlaylistStatus newStatus;
    	Playlist playlist = null;
    	try {
    		if (store != null) {
				// Age is measured from the time taken before load. Example: with max age
				// 86,400,000 and a timestamp one hour old, age is 3,600,000 and the playlist is
				// FRESH; a timestamp in the future gives a negative age and therefore STALE when
				// max age is positive.
				long currentTime = System.currentTimeMillis();
				store.load(this, fileName);

				// If loading was cancelled, exit immediately
				if (!store.isCancelled() && !store.hasFailed()) {
					// If max age is not positive or playlist age is within the max age limit, then this playlist is fresh
					long age = currentTime - store.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = store.readPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						setStatus(newStatus);
						// Only the fresh path reads the playlist and notifies AudioService; a
						// STALE result returns null, so the caller broadcasts NOT_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						newStatus = PlaylistStatus.STALE;
						setStatus(newStatus);
					}
				} else if (store.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(newStatus);
				}
	    	}
    	} catch (FileNotFoundException e) {
    		// Not found
			newStatus = PlaylistStatus.NOT_FOUND;
			setStatus(newStatus);
    	} catch (IOException e) {
    		// Report the error
    		e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(newStatus);
    	}

    	return playlist;
    }
    
    /**
     * The status is stored as the enum constant's name and converted back with valueOf, so the
     * stored string must match a PlaylistStatus constant. With no stored value the result is
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains(PREFS_STATUS)) {
    		String statusString = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
    	}

    	return status;
    }
    
    /**
     * Returns PREFS_NAME followed by a dot.
     */
    public static String getPrefix() {
    	return PREFS_NAME + ".";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio460618_PlaylistManager() {
        super("Audio460618_PlaylistManager");
    }

    private void savePlaylist(Playlist playlist, String fileName) {
    	// A null or empty file name or a missing playlist fails before any loader is built; with a
    	// null file name the error broadcast carries no FILENAME extra.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
        	PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
        	setStatus(newStatus);

        	broadcastError(fileName, null);
        } else {
        	PlaylistStatus newStatus = PlaylistStatus.SAVING;
			setStatus(newStatus);

        	// The loader is built around the playlist to write it out. It replaces any load-time
        	// loader in the field, so a later cancel targets this one.
        	store = new Playlist.PlaylistLoader(playlist);
        	if (store != null) {
		        try {
		        	store.save(this, fileName);

		        	// SAVED is set before the broadcast so receivers reading the preference see
		        	// the final state.
		        	newStatus = PlaylistStatus.SAVED;
					setStatus(newStatus);

			        // Report operation
			        broadcastSaved(fileName);
		        } catch (IOException e) {
		        	// Report error
		        	e.printStackTrace();

		        	newStatus = PlaylistStatus.ERROR_SAVING;
		        	setStatus(newStatus);

		        	broadcastError(fileName, null);
		        }
        	}
        }
    }
    
    /**
     * commit writes synchronously, so once this returns, readStatus called from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	
    	saveStatus(PREFS_STATUS, newStatus);
    }

	private void broadcastSaved(String fileName) {
		Intent broadcastSaved = new Intent();
        broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastSaved.putExtra(INTENT_EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastSaved);
	}
	
	private void broadcastError(String fileName, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever was last set, so every caller sets the failure status before
        // calling this; for example, the cancel path sets CANCELLED_LOADING first.
        broadcastError.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (fileName != null) {
        	broadcastError.putExtra(INTENT_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
        	broadcastError.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastError);
	}
	
	private void saveStatus(String key, PlaylistStatus statusValue) {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(key, statusValue.name());
    			editor.commit();
    		}
    	}
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
    @Override
	public void onCreate() {
		super.onCreate();

		// Created here because every broadcast goes through it, and onCreate runs before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a save in progress is not marked
		// cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				// The loader is cancelled by writing its state directly, while the expander uses
				// its own cancel method.
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	PlaylistStatus newStatus = PlaylistStatus.LOADING;
				setStatus(newStatus);
				final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// MAX_AGE_DEFAULT applies only when the extra is missing; createLoadIntent always
				// supplies 0.
				final long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// If loading was cancelled, exit immediately
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						newStatus = PlaylistStatus.CANCELLED_LOADING;
						setStatus(newStatus);
						broadcastError(fileName, null);
						return;
					}

					if (playlist == null) {
						Intent broadcastLoadFailed = new Intent();
						broadcastLoadFailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastLoadFailed.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastLoadFailed.putExtra(INTENT_EXTRA_STATUS, status.name());
						broadcastLoadFailed.putExtra(INTENT_EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastLoadFailed);
					} else {
						// Send notification of results
						if (playlist != null) {
							Intent broadcastLoaded = new Intent();
							broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success, so a failed or
							// stale load leaves the previous playlist available for EXPAND and
							// SAVE.
							currentPlaylist = playlist;
							broadcastLoaded.putExtra(INTENT_EXTRA_FILENAME, fileName);
							broadcastLoaded.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastLoaded);
						}
					}
				} else {
					newStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(newStatus);
					broadcastError(fileName, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
				setStatus(newStatus);
				// Expansion works on the last loaded or expanded playlist; without one the request
				// fails with ERROR_EXPANDING and an error broadcast that carries no ids.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// A null file name passes the empty-string test, so saving can still be
					// requested; savePlaylist then reports ERROR_SAVING. For example, a null name
					// with the flag set to true ends as ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// The cancelled flag is only ever set to true, so once a cancel arrives every
					// later expand in this service instance stops here.
					if (cancelled) {
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
		        		
						final Resources res = getResources();
						if (res != null) {

							// Held in a field so onStartCommand and onDestroy can cancel it while
							// expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {

								final String[] fileArray = res.getStringArray(filesResId);
								final String[] titleArray = res.getStringArray(titlesResId);
								final String[] descriptionArray = res.getStringArray(descriptionsResId);
								final String[] trackTypeArray = res.getStringArray(trackTypesResId);

								// Restore previously expanded tracks
								expander.descriptions = playlist.descriptions;
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.trackTypes = playlist.trackTypes;

								// Expand track locations
								expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();

							}
						}
					}

					// If expanding was cancelled, exit immediately
					if (expander != null && expander.isCancelled()) {
						newStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						newStatus = PlaylistStatus.EXPANDED;
						setStatus(newStatus);
						AudioService.onPlaylistExpanded(playlist);

						// Send notification of expanded playlist
						if (expandedPlaylist != null) {
							Intent broadcastExpanded = new Intent();
							broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					        // The expanded playlist replaces the static one, so a following SAVE
					        // or EXPAND starts from the expanded tracks.
					        currentPlaylist = expandedPlaylist;
							broadcastExpanded.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastExpanded);
						}

						if (saveAfterExpanding) {
							// savePlaylist moves the status on from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING, so the stored status shows the save result.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						newStatus = PlaylistStatus.ERROR_EXPANDING;
						setStatus(newStatus);
						broadcastError(null, playlistId);				
					}
				} else {
					newStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(newStatus);
					broadcastError(null, null);				
				}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING
            	// with an error broadcast.
            	PlaylistStatus newStatus = PlaylistStatus.SAVING;
				setStatus(newStatus);
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing
            }
        }
    }

	/**
	 * This runs on the main thread before the intent joins the worker queue, so a cancel reaches a
	 * load or expand that is still running instead of waiting behind it. The cancel intent is
	 * still queued by super and then ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// Cancel loading and expanding
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the loader and expander
				// cancellation for any work still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startid);
	}
}
