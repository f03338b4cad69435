/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on in onStartCommand before it reaches the queue. Each request
 * records its progress through setStatus, which keeps the status in a field and writes it to
 * shared preferences, so static helpers such as readStatus and isLoadingOrExpanding can report it
 * without holding the service. Results go out as local broadcasts carrying filename, playlist id
 * or status extras. A loaded or expanded playlist becomes the static current playlist, which
 * EXPAND and SAVE then work on, so without a prior LOAD or setCurrentPlaylist those requests end
 * in an error status.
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

public class Audio460685_PlaylistManager extends IntentService {

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting a saved
	 * playlist of any age; a LOAD intent without that extra falls back to one day (86400000 ms) in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.action.LOAD", null, context, Audio460685_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }

    /**
     * Shared by every instance of the service and by the static getter and setter; set after a
     * successful LOAD or EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread, hence
	 * volatile; it is never cleared in this instance, so later requests queued to the same
	 * instance see it too.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError copies it into its STATUS extra,
	 * so callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Whichever loader last loaded or saved, kept so onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
    public Audio460685_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Audio460685_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or in error. Status
     * tells these apart, except that a cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
    	final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    	// Published before loading starts so a CANCEL arriving mid-load can mark this loader
    	// cancelled.
    	this.loader = loader;
    	
    	if (loader != null) {
    		try {
	    		// Taken before the load, so the age is measured from when loading began rather
	    		// than when it finished.
	    		final long now = System.currentTimeMillis();
	    	
	        	loader.load(this, filename);
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
		        	// With the one-day default and a file stamped two hours before now, age is
		        	// 7,200,000 ms, inside the window, so it is read; a timestamp later than now
		        	// gives a negative age, which counts as stale unless the max age is 0 or less.
		        	final long age = now - loader.timestamp;
		        	// a max age of 0 or less accepts a playlist of any age
		    		if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
		    			playlist = loader.readPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			
		    			// AudioService hears about the playlist here, before onHandleIntent
		    			// broadcasts PLAYLIST_LOADED.
		    			AudioService.onPlaylistLoaded(playlist);
		    		} else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
	    		} else if (loader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException ex) {
	    		// FileNotFoundException is caught ahead of its parent IOException so a missing
	    		// file reports NOT_FOUND rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ex) {
	    		ex.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	
    	return playlist;
    }

    /**
     * Reads the status persisted by saveStatus, so it works from any component without the service
     * instance; UNKNOWN when nothing has been stored. valueOf throws if the stored string isn't an
     * enum constant name, which holds as long as only saveStatus writes the key.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
        	if (preferences.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        
        return status;
    }

    
    /**
     * The LOAD, EXPAND, SAVE and CANCEL action names and the broadcast names all start with this
     * prefix; extra keys use a different one without the Audio460685 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.";
    }
    
    /**
     * Installs the playlist that EXPAND and SAVE will operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
     * broadcast; a successful save returns early, so only those cases and an IOException reach the
     * final lines.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);

    		// Replacing the shared loader while status is SAVING keeps onDestroy from cancelling
    		// this save.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * commit writes synchronously, so a readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        saveStatus("STATUS", status);
    }
    
    /**
     * These checks read the persisted status, not the field, so they reflect the last status
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	final Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
    	
    	broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
    	final Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// The status here is whatever the caller set just before, e.g. ERROR_SAVING after a failed
    	// save.
    	intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
            	// Stored as the enum name so readStatus can turn it back with valueOf.
            	editor.putString(key, status.name());
            	
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Must be set before any broadcast; onHandleIntent only runs after onCreate, so every send
    	// finds it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A running or pending loader is cancelled unless a save is under way, so destroying the
    	// service does not cut off a save; an active expander is cancelled regardless.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent runs requests one
			// by one, so a queued CANCEL would only be seen after the job it meant to stop had
			// finished.
			if ("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (loader != null) {
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
		    	
				// stopSelf ends the service, and its onDestroy cancels whatever is still active.
				stopSelf();
			}
    	}
    	
    	// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding is true while the load runs,
				// including for an empty filename that fails at once.
				setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
	    		final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	    		if (filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		} else {
			    	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			    	
					// Cancellation is tested before the null check because a cancelled load also
					// returns null with status still LOADING; in the other order that case would
					// go out as PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		
	            		// Carries STALE, NOT_FOUND or ERROR_LOADING, as left by loadPlaylist.
	            		broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
	            		broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
	            		
	            		broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
	            		final Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Set before sending so receivers calling getCurrentPlaylist get this
	            		// playlist.
	            		currentPlaylist = playlist;
	            		
	            		broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
	            		broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            		broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	    		}
			} else if ("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The shared playlist is read once here; with none, expandedPlaylist stays null
				// and the request ends in ERROR_EXPANDING with a null playlist id.
				final Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;

				boolean saveAfterExpanding = false;
			
				Playlist expandedPlaylist =  null;
				
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					boolean expand = false;
					
					// Each id defaults to 0, which is never a valid resource id, so all four
					// extras must be supplied or getStringArray below throws.
					int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
					
					// An empty filename turns saving off; a null one passes this test and later
					// makes savePlaylist report ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Id and name go through the constructor; author, link,
								// description and image URL are copied below.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
	
									final Playlist.PlaylistExpander expander = this.expander;
									expander.author = playlistToExpand.author;
									expander.link = playlistToExpand.link;
									expander.description = playlistToExpand.description;
									expander.imageUrl = playlistToExpand.imageUrl;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
					}
					
					// A CANCEL during expand marks the expander cancelled; that is caught here and
					// reported as CANCELLED_EXPANDING instead of using the result.
					expand = (expander != null && expander.isCancelled());
					if (expand) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the playlist as it was before expanding; currentPlaylist
					// switches to the expanded one just below.
					AudioService.onPlaylistExpanded(playlistToExpand);
				
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		currentPlaylist = expandedPlaylist;
	            		
	            		broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	            		broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Status then moves on from EXPANDED through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE works on whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev717264.app887919.Audio460685.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
    	}
    }
}
