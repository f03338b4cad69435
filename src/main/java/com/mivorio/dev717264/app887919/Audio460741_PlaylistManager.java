/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Results go out as LocalBroadcastManager broadcasts. Each status change is also written to a
 * private SharedPreferences file, so the static readStatus helpers can check progress from any
 * ContextWrapper. The loaded or expanded playlist is kept in the static currentPlaylist, so EXPAND
 * and SAVE need an earlier LOAD or setCurrentPlaylist call. CANCEL is caught in onStartCommand on
 * the main thread, which sets flags and loader states that the worker checks after each long step.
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

public class Audio460741_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; broadcasts also send its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save; the main thread may set its state to CANCELLED while the
	 * worker is still using it.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors below
	 * for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio460741_PlaylistManager() {
		super("Audio460741_PlaylistManager");
	}
	
	/**
	 * Keeps the in-memory field and the stored copy in step; every status change in this class
	 * goes through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				ed.commit();
			}
		}
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.";
	}
	
	/**
	 * A maxAgeMillis of 0 or less skips the age check. Returns null without changing status if the
	 * header read was cancelled, and with ERROR_LOADING if it failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// Taken before load so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				fileStore.load(this, fileName);
				if (!(fileStore.isCancelled() || fileStore.hasFailed())) {
					long age = now - fileStore.timestamp;
					// Example: maxAgeMillis 86,400,000 and a timestamp two days old gives age
					// 172,800,000, which is too old, so STALE is set and null returned without
					// reading entries; a timestamp in the future (negative age) is also stale.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					
					result = fileStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Runs before onHandleIntent stores the result in currentPlaylist and sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Null playlist, null name or empty name fails at once; a SAVE with no current playlist
		// ends here.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the field while status is SAVING, so onDestroy leaves this write alone.
		fileStore = new Playlist.PlaylistLoader(playlist);
		if (fileStore != null) {
			try {
				fileStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
		
	/**
	 * The status is read when the broadcast is built, so callers set it first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String ident) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) 
			intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
		if (ident != null) 
			intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", ident);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so this load accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.action.LOAD", null, context, Audio460741_PlaylistManager.class);		
		result.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
		result.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gives UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx
				.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
			
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
    @Override
    public void onDestroy() {
    	// During a save the loader is not cancelled, so a write in progress can finish.
    	if (status != PlaylistStatus.SAVING && fileStore != null) {
    		if (fileStore.isRunning() || fileStore.isPending()) {
    			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    		}
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent joins the worker queue, so CANCEL takes effect
    	// while another intent is still being handled.
    	if (intent != null) {
    		if ("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    			// Never reset, so every later intent that this instance handles takes its
    			// cancelled path.
    			cancelled = true;
    			if (fileStore != null) {
    				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}    
    	}
    	// CANCEL intents are still queued here; onHandleIntent ignores them.
    	return super.onStartCommand(intent, flags, startId);
    }
	
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
				// With no extra the default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
				// createLoadIntent sets 0.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
				
				if ((fileName != null) && (!"".equals(fileName))) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Checked after loading, so a cancel discards even a playlist that loaded fine
					// and reports CANCELLED_LOADING.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = playlist;
							intent2.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
							intent2.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						Intent intent2 = new Intent();
						intent2.setAction("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						intent2.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(intent2);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				
			} else
			if ("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever LOAD or setCurrentPlaylist last stored; if nothing is stored it
				// goes to the ERROR_EXPANDING branch at the end.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {		
					final String ident = playlist.id;
					// Each resource id names a string array; the four arrays are read by id and
					// passed together to expand.
					final int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving; a null filename with the flag set still
					// calls savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfter = !("".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else
					if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
					        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					        if (expander != null) {
					        	String[] filesArray = r.getStringArray(filesResId);
					        	String[] titlesArray = r.getStringArray(titlesResId);
					        	String[] descrsArray = r.getStringArray(descrsResId);
				        		String[] typesArray = r.getStringArray(typesResId);
				        		
				        		// Copies the source playlist's metadata so the built playlist
				        		// keeps it; expand adds the entries and build makes the result.
				        		expander.author = playlist.author;
				        		expander.imageUrl = playlist.imageUrl;
				        		expander.description = playlist.description;
				        		expander.link = playlist.link;
				        		expandedPlaylist = expander
				        		.expand(filesArray, titlesArray, descrsArray, typesArray)
				        		.build();
					        }
						}
					}
					
					// Checked after expand, so a cancel during expansion drops the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ident);
						return;
					}
						
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Given the playlist as it was before expansion; currentPlaylist is
						// replaced only below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intent2.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						// The save runs after PLAYLIST_EXPANDED is sent, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
						    savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, ident);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if ("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static current playlist under the filename from the intent.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME"));
			} else
			if ("com.mivorio.dev717264.app887919.Audio460741.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}	
}
