/*
 * Loads, expands and saves playlists on the IntentService worker thread, records each step's
 * status in private shared preferences, and reports outcomes as local broadcasts. Callers start
 * the service with request intents (createLoadIntent builds a load request), and onHandleIntent
 * dispatches them one at a time by action. A load reads a file through Playlist.PlaylistLoader,
 * checks its age and stores the result in the static currentPlaylist. An expand builds a new
 * playlist from that stored one plus four string-array resources, and can then save it; a save
 * writes whatever currentPlaylist holds, so expand and save need an earlier load or
 * setCurrentPlaylist. A cancel request is acted on in onStartCommand on the main thread, which
 * flags the worker and cancels the active loader or expander.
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
public class Audio460662_PlaylistManager extends IntentService {
	
	/**
	 * Used for both loading and saving and replaced on each call; volatile because onStartCommand
	 * and onDestroy mark it cancelled from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	
	/**
	 * Created afresh for each expand request; the main thread may cancel it while the worker is
	 * expanding.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Shared by the request actions and the broadcast actions, and returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460662.PlaylistManager."; 
	
	/**
	 * Request actions handled in onHandleIntent; CANCEL does its work in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; each carries
	 * CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	 
	private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 disables the freshness check; if the extra is missing, onHandleIntent uses
	 * 86400000 ms (24 × 60 × 60 × 1000, one day).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	 
	/**
	 * Status is stored here as the enum name under PREF_STATUS, so the static helpers can read it
	 * without a service instance.
	 */
	private static final String PREF_NAME = "com.mivorio.dev717264.app887919.Audio460662.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared across service instances and the static accessors; replaced by a
	 * successful load or expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory mirror of the stored status; its name goes into the STATUS extra of not-loaded and
	 * error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	/**
	 * Set on the main thread by a cancel request and checked by the worker after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast can use
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio460662_PlaylistManager() {
		super("Audio460662_PlaylistManager");
	}	
	
	/**
	 * A max age of 0 skips the age check, so a load started this way accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio460662_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
	
	/**
	 * Returns null on every failure, with the status already set, except cancellation, where the
	 * status stays LOADING and the caller records CANCELLED_LOADING. Example: with a max age of
	 * 86400000 and a file stamped 90000000 ms before now, age exceeds the limit and the status
	 * becomes STALE; a timestamp in the future gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler == null) {
			return null;
		}
		try {
			// Captured before the load so that the time spent reading does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			fileHandler.load(this, filename);
			// Cancellation wins over failure: a cancelled loader returns null without recording an
			// error.
			if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
				if (!fileHandler.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			
			long age = now - fileHandler.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			result = fileHandler.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(result);
		}
		catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Replaces the playlist that a later expand or save works on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio460662_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// The loader is not marked cancelled while the status is SAVING, because during a save the
    	// same field holds the saving loader.
    	if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
    		fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancellation reaches a worker
		// that is busy with an earlier request; the cancel intent still goes to super and later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // createLoadIntent always supplies 0, so the one-day default applies only to
		        // intents built elsewhere.
		        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l)	;
		        if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	     			broadcastError(filename, null);
		        }
		        else {
			        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after the load returns; a cancel seen through any of the three flags
					// turns the outcome into CANCELLED_LOADING and an error broadcast.
					if (!cancelled && 
							(fileHandler == null || !fileHandler.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						
				        if (playlist == null) {
				    		Intent broadcast = new Intent();
				    		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The status name lets receivers tell NOT_FOUND, STALE and
				    		// ERROR_LOADING apart.
				    		broadcast.putExtra(EXTRA_STATUS, status.name());
				    		broadcast.putExtra(EXTRA_FILENAME, filename);
				    		broadcastManager.sendBroadcast(broadcast);
				        }
				        else {
				        	if (playlist != null) {
			            		Intent broadcast = new Intent();
			            		broadcast.setAction(ACTION_PLAYLIST_LOADED);
			            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            		// Set before sending, so a receiver that calls getCurrentPlaylist
			            		// sees the new playlist.
			            		currentPlaylist = playlist;
			            		broadcast.putExtra(EXTRA_FILENAME, filename);			            		
			            		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            		broadcastManager.sendBroadcast(broadcast);
				        	}
				        }
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
		        }
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		        // All four resource ids must be supplied: getStringArray with the default 0 throws
		        // Resources.NotFoundException.
		        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // An empty filename disables the save; a null filename passes this check, and
		        // savePlaylist then records ERROR_SAVING.
		        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        
		        // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the source
		        // in the middle of an expansion.
		        Playlist originalPlaylist = currentPlaylist;
		        if (originalPlaylist == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        	return;
		        }
		        Playlist playlist = null;
		        // Checked before any expansion work starts, so a cancel received earlier stops the
		        // request at once.
		        if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, originalPlaylist.id);
		    		return;
		        }
		        else if (originalPlaylist == null) {
		        	playlist = null;
		        }
		        else {
			        Resources resources = getResources();
			        if (resources == null) {
			        	playlist = null;
			        }
			        else {
			    		// The original id and name go to the constructor, so the expanded playlist
			    		// keeps the original id.
			    		expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name); 
			    		if (expander == null) {
			    		    playlist = null;
			    		}
			    		else {
				    		String[] files = resources.getStringArray(filesResId);
				    		String[] titles = resources.getStringArray(titlesResId);
				    		String[] descriptions = resources.getStringArray(descriptionsResId);
				    		String[] trackTypes = resources.getStringArray(trackTypesResId);
				    		
				    		expander.description = originalPlaylist.description;
				    		expander.imageUrl = originalPlaylist.imageUrl;
				    		expander.author = originalPlaylist.author;
				    		expander.link = originalPlaylist.link;
				    		
			    			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			    		}
			        }
		        }
		        
		        // Expander cancellation is checked first, so a cancelled expansion reports
		        // CANCELLED_EXPANDING even when it produced no playlist.
		        if (expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, originalPlaylist.id);
		        }
		        else {
		        	if (playlist == null) {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, originalPlaylist.id);
		        	}
		        	else {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		
		        		// AudioService gets the original playlist, before currentPlaylist is
		        		// replaced below.
		        		AudioService.onPlaylistExpanded(originalPlaylist);
		        		
		        		if (playlist != null) {
		            		Intent broadcast = new Intent();
		            		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = playlist;
		            		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            		broadcastManager.sendBroadcast(broadcast);
		        		}

	        			// Runs after the expanded broadcast, so the status moves from EXPANDED to
	        			// SAVING, then to SAVED or ERROR_SAVING.
	        			if (saveAfterExpanding) {
	        				savePlaylist(playlist, filename);
	        			}
		        	}
		        }
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//handled in onStartCommand()
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
	 * that carries only the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = true;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			success = false;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field while the status is SAVING, so onDestroy leaves this
			// loader alone.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null) {
				return;
			}
			else {
				try {
					fileHandler.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					success = false;
				}
			}
		}	
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes to both the field and preferences, so worker broadcasts and static
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	/**
	 * This and the two helpers below read the stored status rather than the field, so they work
	 * from any context.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}		
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}		
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}		
		
		return result;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(broadcast);
	}	

	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				e.commit();
			}		
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers call setStatus first; the filename and id
	 * extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
