/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a fuller playlist from string-array resources and may save it, and SAVE
 * writes the current playlist to a file. LOAD, EXPAND and SAVE record a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so getStatus and the is* helpers work from any
 * Context. Each of their outcomes is sent as a local broadcast. The static currentPlaylist passes
 * playlists between steps: LOAD and EXPAND set it, while EXPAND and SAVE read it. CANCEL is acted
 * on in onStartCommand, which sets a flag and stops the active loader or expander.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a background thread and reports the results through local broadcasts.
 */
public class Audio460749_PlaylistManager extends IntentService {
    /**
     * Prefix of every action, broadcast and extra key below.
     */
    static final String ACTION_PACKAGE_NAME = "com.mivorio.dev717264.app887919";
    /**
    * The list of actions supported by this service.
    */
    static final String ACTION_LOAD = ACTION_PACKAGE_NAME +
        ".Audio460749.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = ACTION_PACKAGE_NAME +
        ".Audio460749.PlaylistManager.action.EXPAND";  
    static final String ACTION_SAVE = ACTION_PACKAGE_NAME +
        ".Audio460749.PlaylistManager.action.SAVE";   
    static final String ACTION_CANCEL = ACTION_PACKAGE_NAME +
        ".Audio460749.PlaylistManager.action.CANCEL";
    
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them, and each one carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PACKAGE_NAME +
        ".Audio460749.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PACKAGE_NAME +
        ".Audio460749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PACKAGE_NAME +
        ".Audio460749.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PACKAGE_NAME +
        ".Audio460749.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = ACTION_PACKAGE_NAME +
        ".Audio460749.PlaylistManager.broadcast.ERROR";
    
    /**
     * Unlike the action and broadcast names, the extra keys omit the Audio460749 segment, so they
     * must be referenced through these constants rather than rebuilt from the prefix.
     */
    static final String EXTRA_FILENAME = ACTION_PACKAGE_NAME +
        ".PlaylistManager.extra.FILENAME";    
    static final String EXTRA_PLAYLIST_ID = ACTION_PACKAGE_NAME +
        ".PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = ACTION_PACKAGE_NAME +
        ".PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = ACTION_PACKAGE_NAME +
        ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = ACTION_PACKAGE_NAME +
        ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PACKAGE_NAME +
        ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PACKAGE_NAME +
        ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PACKAGE_NAME +
        ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PACKAGE_NAME +
        ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    public Audio460749_PlaylistManager() {
        super("Audio460749_PlaylistManager");
    }

    /**
     * playlistStore, expander, status and cancelled are written on the worker thread and read or
     * changed from onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFERENCES_FILE_NAME = ACTION_PACKAGE_NAME +
    	".Audio460749.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is shared
     * with callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    
    /**
     * Helper method for starting this service
     */
    static Intent createLoadIntent(Context caller, String filename)
    {
    	// An explicit intent that targets this service with the LOAD action.
    	Intent result = new Intent(Audio460749_PlaylistManager.ACTION_LOAD,
    						null, caller,
    						Audio460749_PlaylistManager.class);
    	result.putExtra(Audio460749_PlaylistManager.EXTRA_FILENAME, filename);    	
    	
    	// A max age of 0 switches off the staleness test in loadPlaylist, so a stored copy of any
    	// age is accepted.
    	result.putExtra(Audio460749_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
    	
    	return result;
    }
    
    /**
     * Reads the status from preferences rather than the field, so it works without a running
     * service instance. With no stored value it returns UNKNOWN, and a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences preferences = context.getSharedPreferences(
		    	PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREF_STATUS)) {
			String statusName = preferences.getString(PREF_STATUS, result.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		
    	return result;
    }
    
    /**
     * Yields the preferences file name plus a dot, which is the leading text of every ACTION_ and
     * BROADCAST_ constant but not of the EXTRA_ keys.
     */
    public static String getActionPrefix() {
    	return PREFERENCES_FILE_NAME + ".";
    }
    
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    /**
     * Persists the given playlist in the file with the given name.
     */
    private void savePlaylist(Playlist p, String filename) {
    	// A null playlist or a null or empty filename skips the write and falls through to
    	// ERROR_SAVING. An IOException from save does the same after its stack trace is printed.
    	if ((p != null) && (filename != null) && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
	    	playlistStore = new Playlist.PlaylistLoader(p);
	    	if (playlistStore != null) {
				try {
					playlistStore.save(
						Audio460749_PlaylistManager.this, filename);
					// The status is stored before the broadcast, so a receiver that calls
					// getStatus already sees SAVED.
					setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(filename);
	    			return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	// Updates the in-memory field and the shared preference together; commit writes
    	// synchronously on the calling thread.
    	status = newStatus;
    	saveStatus(PREF_STATUS, newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);   
    }
    
    private void saveStatus(String prefKey, PlaylistStatus value)
    {
		SharedPreferences preferences = this.getSharedPreferences(
	    	PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(prefKey, value.name());
				editor.commit();
			}
		}
    }
    
    /**
     * The status name tells receivers which failure occurred, for example ERROR_SAVING or
     * CANCELLED_EXPANDING. The filename and id extras are added only when non-null.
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
     * @return true iff the status indicates that an expansion is
     * in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @return true iff the status indicates that a loading or expansion is
     * in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.LOADING)
    			|| (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * @return true iff the status indicates that a save or expansion is
     * in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING)
    			|| (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// This must be set before any broadcast; IntentService calls onCreate before it hands
    	// intents to onHandleIntent.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While a save is in progress the store is left untouched, so destroying the service does
    	// not mark an unfinished save as cancelled. Otherwise a running or pending load is flagged
    	// CANCELLED.
    	if ((status != PlaylistStatus.SAVING)
    			&& (playlistStore != null)) {
	    	if (playlistStore.isRunning() || playlistStore.isPending()) {
	    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	
    	// An expansion that is still pending or running is cancelled the same way.
    	if ((expander != null) 
    			&& (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * Depending on the action, performs the necessary operation.
     * <ul>
     * <li>LOAD: loads a playlist.</li>
     * <li>EXPAND: expands the playlist as necessary.</li>
     * <li>SAVE: saves the playlist.</li>
     * </ul>
     * @param intent An {@link Intent} whose extras name the file to load
     *               the playlist from or save it to.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Without the extra, the maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
		    	// Intents made by createLoadIntent pass 0 instead.
		    	long maxAgeMillis = 24l * 60 * 60 * 1000; 	// one day
		    	maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		    	
		    	if ((filename != null) && !"".equals(filename)) {
	            	final Playlist result = loadPlaylist(filename, maxAgeMillis);
	            	// Cancellation wins over any result. If the service flag set by CANCEL is
	            	// raised, or the loader or expander is itself cancelled, the status becomes
	            	// CANCELLED_LOADING, an error is broadcast and the loaded playlist is not
	            	// published.
	            	if (cancelled
	            			|| ((playlistStore != null) && playlistStore.isCancelled())
	            			|| ((expander != null) && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if (result == null) {
						// With no cancellation, a null result carries the status that loadPlaylist
						// left behind, such as STALE, NOT_FOUND or ERROR_LOADING, in the status
						// extra.
						Intent bcastIntent = new Intent();
			    		bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
			    		broadcastManager.sendBroadcast(bcastIntent);
	            	} else {
	            		if (result != null) {
							Intent bcastIntent = new Intent();
				    		bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers can
							// fetch it with getCurrentPlaylist.
							setCurrentPlaylist(result);
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				    		broadcastManager.sendBroadcast(bcastIntent);
	            		}
	            	}
		    	} else {
		    		// A null or empty filename is an error, reported without touching storage.
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist result = null;
            	// Expansion works on the playlist made current by an earlier LOAD, EXPAND or
            	// setCurrentPlaylist. With none, it ends in ERROR_EXPANDING and the broadcast
            	// carries no id.
            	Playlist p = getCurrentPlaylist();
            	if (p != null) {
            		// Each id defaults to 0 when absent. All four must name string-array
            		// resources, since getStringArray is called for each one.
            		int filesId = intent.getIntExtra(
            				EXTRA_FILES_RES_ID, 0);
            		int titlesId = intent.getIntExtra(
            				EXTRA_TITLES_RES_ID, 0);
            		int descriptionsId = intent.getIntExtra(
            				EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesId = intent.getIntExtra(
            				EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String saveFilename = 
            				intent.getStringExtra(EXTRA_FILENAME);
            		// Saving needs the flag and a filename other than the empty string. A missing
            		// filename passes this test, and savePlaylist then reports ERROR_SAVING.
            		final boolean saveAfterExpanding = !"".equals(saveFilename)
            				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
            					false);
            				
	            	// A CANCEL that arrived before this point stops the work before any expander
	            	// is built.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, p.id);
	            		return;
	            	} else {
		            	if (p != null) {
		            		Resources resources = getResources();
		            		if (resources != null)
		            		{
		            			// The expander takes the id and name directly and copies
		            			// description, imageUrl, author and link from the current playlist
		            			// before expanding.
		            			expander = new Playlist.PlaylistExpander(p.id, p.name);
				            	if (expander != null) {
				        			String[] files = resources.getStringArray( 
				        					filesId);     				
				        			String[] titles = resources.getStringArray( 
				        					titlesId);        			
				        			String[] descriptions = resources.getStringArray( 
				        					descriptionsId);        			
				        			String[] trackTypes = resources.getStringArray( 
				        					trackTypesId);
			        			
					            	expander.description = p.description;
					            	expander.imageUrl = p.imageUrl;
					            	expander.author = p.author;
					            	expander.link = p.link;
				            		result = expander.expand(
					        				files, titles, descriptions, trackTypes).build();	
				            	}
		            		}
		            	}
	            	}
	            	// A null expander counts as not cancelled, so that case falls to the
	            	// null-result branch and ERROR_EXPANDING.
	            	if ((expander == null) || !expander.isCancelled()) {
	            		if (result != null) {
	            			// On success the status becomes EXPANDED and AudioService is told. The
	            			// expanded playlist then becomes current and is broadcast by id. Only
	            			// after that is it optionally saved, which moves the status on to
	            			// SAVED or ERROR_SAVING.
	            			setStatus(PlaylistStatus.EXPANDED);
	            			AudioService.onPlaylistExpanded(p);
	            			if (result != null) {
	    	            		Intent bcastIntent = new Intent();
	    			    		bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    						setCurrentPlaylist(result);
	    						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	    			    		broadcastManager.sendBroadcast(bcastIntent);
	            			}
	            			if (saveAfterExpanding) {
	        	            	savePlaylist(result, saveFilename);
	            			}
	            		} else {
	    					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    					broadcastError(null, p.id);
	            		}
	            	} else {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, p.id);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVE writes whatever getCurrentPlaylist holds; with none, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand()
            }
        }
    }
 
    /**
     * Loads a playlist from the file with the given name.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;

    	// The fresh loader is stored in the field so that onStartCommand and onDestroy can cancel
    	// it while load runs.
    	playlistStore = new Playlist.PlaylistLoader();
    	if (playlistStore != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();	
				playlistStore.load(Audio460749_PlaylistManager.this, filename);
	    		// A cancelled load sets no status here and returns null; onHandleIntent detects
	    		// the cancellation itself.
	    		if (!playlistStore.isCancelled()
	    				&& !playlistStore.hasFailed()) {
	    			// Example with the one-day limit: a timestamp 25 hours old gives diff =
	    			// 90,000,000, which is over 86,400,000, so the status is STALE and the result
	    			// is null. A timestamp in the future gives a negative diff and is also stale.
	    			// A maxAgeMillis of 0 or less skips both tests.
	    			long diff = now - playlistStore.timestamp;
	    			if (maxAgeMillis > 0
	    					&& ((diff < 0)
	    						|| (diff > maxAgeMillis))) {
	    	    		// If the stored file is too old, don't use it.
	    				setStatus(PlaylistStatus.STALE);		
	    			} else {
	    				result = playlistStore.readPlaylist(
	    						Audio460749_PlaylistManager.this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(result);
	    			}
 	    		} else if (playlistStore.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND. FileNotFoundException has to be caught
				// before its parent IOException, or the compiler rejects the unreachable catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return result;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If this is a cancellation request, stop the loader and the
		// expander so that this service can finish quicker.
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent processes intents one at
            // a time on the worker, so handling CANCEL here takes effect during a running LOAD or
            // EXPAND instead of after it.
            if (ACTION_CANCEL.equals(action)) {
    			// The flag is not cleared in this instance, so any later LOAD or EXPAND that this
    			// instance handles is reported as cancelled.
    			cancelled = true;
    			if (playlistStore != null) {
	    			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
        		stopSelf();
            }
        }
		// The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
    
}
