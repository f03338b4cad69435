/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action. Load reads a file through PlaylistLoader and checks its age. Expand builds a new
 * playlist from string-array resources with PlaylistExpander. Save writes a playlist through
 * PlaylistLoader. A loaded or expanded result goes into the static currentPlaylist, which every
 * instance and the static accessors share. Each status change is also written to private
 * SharedPreferences, so readStatus and the is-helpers can query it from other components. Cancel
 * is acted on in onStartCommand, which sets flags that the worker checks.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev717264.app887919.Playlist.PlaylistExpander;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader;
import com.mivorio.dev717264.app887919.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460714_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for every action and broadcast name; extras use a separate prefix without the
	 * Audio460714 segment.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460714.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.extra.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Used when a load intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;

	// State

	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcastError and the not-loaded broadcast read it to report the
	 * cause.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Held in a field so a cancel or onDestroy on the main thread can reach the loader that is
	 * currently in use.
	 */
	private volatile PlaylistLoader playlistLoader = null;
	
	private volatile PlaylistExpander playlistExpander = null;

	/**
	 * Set only by the cancel action and never reset within an instance; a new instance starts
	 * false.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager = null;
	
	public Audio460714_PlaylistManager() {
		super("Audio460714_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Creates an intent for the Load action with the given filename and no
	 * limit on the age of the cached playlist file.
	 * 
	 */
	static Intent createLoadIntent(
			Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio460714_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAge > 0 test in loadPlaylist, so the age check is skipped
		// entirely.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}

	/**
	 * Returns null if the file is stale, dated in the future, missing or unreadable, each with its
	 * own status. It also returns null when the loader reports cancelled or complete right after
	 * load, leaving the status unchanged on cancel and setting ERROR_LOADING otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		boolean loading = true;
		Playlist playlist = null;

		this.playlistLoader = new PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Taken before load so the age is measured from when loading began, not after
				// reading finished.
				long notModifiedSince = System.currentTimeMillis();

				this.playlistLoader.load(this, filename);

				if (this.playlistLoader.isCancelled()
						|| this.playlistLoader.hasFailed()) {

					loading = false;
					if (this.playlistLoader.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example with the one-day default: a file modified 172,800,000 ms (two days)
					// before the load began gives age 172,800,000 > 86,400,000, so the status
					// becomes STALE and null is returned.
					long lastModified = this.playlistLoader.timestamp;

					if (maxAge > 0) {
						// Max file age specified
						long age = notModifiedSince - lastModified;

						if (age < 0 || age > maxAge) {
							// A negative age means the last modification
							// time lies in the future.

							loading = false;

							this.setStatus(PlaylistStatus.STALE);
						}
					}

					if (loading) {
						// The only path that yields a playlist; FRESH is set and AudioService
						// notified before the caller decides which broadcast to send.
						playlist = this.playlistLoader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				//
				// The file doesn't exist
				//
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent always puts 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist = null;
				
				// Rejected before any loader is created, so the cancellation check below is never
				// reached.
				if (filename == null || "".equals(filename)) {
					//
					// Filename invalid
					//
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				} else {
					//
					// Call loadPlaylist. It will take care of setting status
					//
					playlist = this.loadPlaylist(filename, maxAge);
				}

				// Checked after loadPlaylist returns because a cancel can arrive on the main
				// thread at any point during the load; when a cancel is seen, a playlist that did
				// load is not stored in currentPlaylist.
				if (this.cancelled
						|| (this.playlistLoader != null && this.playlistLoader
								.isCancelled())
						|| (this.playlistExpander != null && this.playlistExpander
								.isCancelled())) {

					//
					// Cancelled. Distinguish between 'cancelled' case and
					// 'no playlist' case.
					//
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null); 
					
				} else if (playlist != null) {
					//
					// Playlist loaded
					//
					if (playlist != null) {
						Intent broadcast = new Intent();
						//
						// Set the action of intent used for broadcasting
						//
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Only a successful, uncancelled load replaces the shared playlist.
						currentPlaylist = playlist;
						
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcastManager.sendBroadcast(broadcast);
					}					
				} else {
					//
					// No playlist loaded
					//
					Intent broadcast = new Intent();
					//
					// Set the action of intent used for broadcasting
					//
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);				
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					this.broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				boolean save = false;

				Playlist expanded = null;
				// Expansion starts from whatever the last load or expand left in the static field;
				// with none, it falls through to ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				String playlistId = playlist != null ? playlist.id : null;
				
				String filename = null;
				
				if (playlist != null) {
					
					// Resource IDs default to 0 when their extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					String[] filenames = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					
					// Save follows expansion only when the flag is set and the filename is not
					// empty; a null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					save = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false)
							&& !"".equals(filename);
	
					// A cancel that arrived before expansion started returns here, before any
					// resources are read.
					if (this.cancelled) {
						
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						
						expanded = null;
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						
						if (resources != null) {
							// A fresh expander per request, seeded with the playlist's id and
							// folder and kept in the field so a cancel can reach it.
							this.playlistExpander = new PlaylistExpander(
									playlist.id, playlist.folder);
							
							if (this.playlistExpander != null) {
								filenames = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources
										.getStringArray(descriptionsResId);
								trackTypes = resources
										.getStringArray(trackTypesResId);
	
								//
								// Set expander properties from playlist
								//
								this.playlistExpander.title = playlist.title;
								this.playlistExpander.name = playlist.name;
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.trackType = playlist.trackType;
								
								expanded = this.playlistExpander
										.expand(filenames, titles,
												descriptions, trackTypes)
										.build();
							}
						}
					}
				}
					
				// Cancellation during expand is only detectable after expand returns, so a
				// cancelled run never replaces currentPlaylist.
				if (playlist != null && this.playlistExpander != null
						&& this.playlistExpander.isCancelled()) {
					
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					
				} else if (expanded != null) {
					//
					// Playlist expanded
					//
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (expanded != null) {
						Intent broadcast = new Intent();
						//
						// Set the action of intent used for broadcasting
						//
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the loaded one, so a later save action
						// writes the expanded form.
						currentPlaylist = expanded;
						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

						this.broadcastManager.sendBroadcast(broadcast);
					}					
					
					// Runs on the same worker thread after the expanded broadcast, so its SAVED or
					// error broadcast always follows it.
					if (save) {
						this.savePlaylist(expanded, filename);
					}

				} else {
					//
					// Nothing loaded
					//
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; savePlaylist rejects a null playlist or a
				// missing filename.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Either input missing ends in ERROR_SAVING and an error broadcast without touching the
		// loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// This loader replaces the one used for loading, so onDestroy's SAVING check is what
			// keeps it from being cancelled.
			this.playlistLoader = new PlaylistLoader(playlist);
			
			if (this.playlistLoader != null) {

				try {
					this.playlistLoader.save(this, filename);

					this.setStatus(PlaylistStatus.SAVED);
					
					this.broadcastPlaylistSaved(filename);

					// Returning here skips the shared failure path below, which an IOException
					// reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
		
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Every status change goes through here, so the in-memory value and the persisted copy change
	 * together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		this.putStatusPref("STATUS", status);
	}
	
	private void putStatusPref(String pref, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev717264.app887919.Audio460714.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously on the worker thread, so a reader in another
				// component sees the new status once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the copy putStatusPref wrote under the same file name and key; returns UNKNOWN when
	 * nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences prefs = context
				.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460714.PlaylistManager",
						Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
    					PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return status;
    }
	
	/**
	 * The status name comes from the field, so callers set the status first; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		//
		// Set the action of intent used for broadcasting
		//
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio460714_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too, so an expand in progress reports busy here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts here, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The loader is cancelled by setting its state field and the expander through cancel(); each
	 * is touched only while running or pending.
	 */
	@Override
	public void onDestroy() {
		
		//
		// Only cancel loading. If we are saving we don't want to cancel
		//
		if (this.status != PlaylistStatus.SAVING  
				&& this.playlistLoader != null
				&& (this.playlistLoader.isRunning() || this.playlistLoader
						.isPending())) {
			
			this.playlistLoader.state = LoaderState.CANCELLED;
		}
		
		if (this.playlistExpander != null 
				&& (this.playlistExpander.isRunning() || this.playlistExpander
						.isPending())) {
			
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * On the cancel action, cancels any pending or in progress loading or
	 * expanding and stops the service.
	 * 
	 * @see #ACTION_CANCEL
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// a job already running on the worker; the cancel intent is still queued by super, where
		// onHandleIntent does nothing with it, and stopSelf leads to onDestroy.
		if (intent != null 
				&& ACTION_CANCEL.equals(intent.getAction())) {
			
			this.cancelled = true;
			
			if (this.playlistLoader != null) {
				this.playlistLoader.state = LoaderState.CANCELLED;
			}
			
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			
			this.stopSelf();
		}
				
		return super.onStartCommand(intent, flags, startId);
	}	
}
