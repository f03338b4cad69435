/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and stores a status value in shared preferences.
 * onStartCommand catches cancel requests on the main thread before they reach the queue, while
 * onHandleIntent dispatches the other actions to loadPlaylist, the expansion code or savePlaylist.
 * A loaded or expanded playlist is kept in a static field, which later expand and save requests
 * read. An expand or save therefore has data only after a successful load or expand, or a
 * setCurrentPlaylist call. Static helpers read the stored status back, so other components can
 * check progress.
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

public class Audio460559_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; written by sendBroadcastPlaylistLoaded,
	 * sendBroadcastPlaylistExpanded and setCurrentPlaylist, and read by the ACTION_EXPAND and
	 * ACTION_SAVE handling.
	 */
	private static Playlist currentPlaylist;
		
	/**
	 * Each action and broadcast name is getActionPrefix() plus a suffix, so ACTION_LOAD ends in
	 * "PlaylistManager.action.LOAD"; senders and receivers must build names the same way.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() 	+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() 	+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = getActionPrefix()	+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	protected static final String PREF_PLAYLIST_MANAGER = "com.mivorio.dev717264.app887919.Audio460559.PlaylistManager";
	protected static final String PREF_STATUS = "STATUS";

	/**
	 * Extras use their own prefix, which differs from the one that getActionPrefix returns.
	 */
	public static final String prefixForLoadActionExtras = "com.mivorio.dev717264.app887919.PlaylistManager";
	public static final String EXTRA_FILENAME = prefixForLoadActionExtras + ".extra.FILENAME";	
	public static final String EXTRA_PLAYLIST_ID = prefixForLoadActionExtras + ".extra.PLAYLIST_ID";	
	public static final String EXTRA_FILES_RES_ID = prefixForLoadActionExtras + ".extra.FILES_RES_ID";	
	public static final String EXTRA_TITLES_RES_ID = prefixForLoadActionExtras + ".extra.TITLES_RES_ID";	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = prefixForLoadActionExtras + ".extra.DESCRIPTIONS_RES_ID";	
	public static final String EXTRA_TRACK_TYPES_RES_ID = prefixForLoadActionExtras + ".extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = prefixForLoadActionExtras + ".extra.SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_STATUS = prefixForLoadActionExtras + ".extra.STATUS";	
	public static final String EXTRA_MAX_AGE_MILLISECS = prefixForLoadActionExtras + ".extra.MAX_AGE_MILLISECS";	

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never cleared here, so every later request
	 * handled by this instance sees it as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;

	public Audio460559_PlaylistManager() {
		super("Audio460559_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which tests maxAge > 0, so a
	 * stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null , context, Audio460559_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left running; an
		// active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ( loader != null &&  (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
		
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Queued work would wait behind the running job, so cancellation is flagged here on
			// the main thread.
			if (ACTION_CANCEL.equals(action)) {
				// Preempt intent queue and cancel now
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the default of 86400000 ms is 24 hours; createLoadIntent
			// passes 0 instead.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename , null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge );
			// A load counts as cancelled if the service flag is set, the loader was cancelled, or
			// an expander from an earlier request is still marked cancelled.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loader != null && loader.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result covers not found, stale, failed and IO error; loadPlaylist has already
			// set the matching status, and the not-loaded broadcast carries it.
			if (playlist != null) {
				sendBroadcastPlaylistLoaded(playlist, filename);
			} else {
				sendBroadcastPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean error = false;
			Playlist expandedPlaylist = null;
			// Copied into a local so a concurrent setCurrentPlaylist can't swap the list partway
			// through expansion.
			final Playlist list = currentPlaylist;
			if (list != null) {
				String playlistId = list.id;
				// Callers must supply all four array IDs, because getStringArray throws
				// Resources.NotFoundException for an ID with no resource, such as the default 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test, but
				// savePlaylist then rejects it and broadcasts ERROR_SAVING.
				final boolean saveIt =   "".equals(filename) ?  
						false : 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, list.id);
					return;
				} else {
					if (list != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander starts with the source id and name, then takes its
							// description, album, author and genre, so the expanded playlist keeps
							// that metadata.
							expander = new Playlist.PlaylistExpander(list.id, list.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = list.description;
								expander.album = list.album;
								expander.author = list.author;
								expander.genre = list.genre;

								// The four arrays are read as parallel per-track data: file,
								// title, description and track type.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				if (expander != null && expander.isCancelled())  {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}  
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(list);
					// This broadcast replaces currentPlaylist with the expanded list before the
					// optional save writes it.
					sendBroadcastPlaylistExpanded(expandedPlaylist);
					if (saveIt) {
						savePlaylist(expandedPlaylist, filename);
					} 
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else {
				// With no current playlist, the error broadcast carries neither a filename nor a
				// playlist id.
				error = true;
			}
			if (error) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename =  intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	public static String getActionPrefix() {
		return  "com.mivorio.dev717264.app887919.Audio460559.PlaylistManager.";
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error. It sets a status
	 * for each case except cancel, which onHandleIntent then handles.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Taken before the load. For example, if maxAge is 86400000 and the stored timestamp
			// is 25 hours old, age is 90000000, which exceeds maxAge, so the result is STALE. A
			// future timestamp gives a negative age, which is stale as well.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			final long age = now - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * A successful save returns early, so the error tail at the end runs only for invalid input or
	 * an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)){
			//  error saving
		}  else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the shared loader field, so onDestroy during SAVING finds this save
			// loader and leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendBroadcastPlaylistSaved(filename );
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status extra lets receivers tell a cancellation from an error. The filename and id are
	 * attached only when they are non-null.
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
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void sendBroadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver that calls getCurrentPlaylist sees the new list.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendBroadcastPlaylistNotLoaded(String filename ) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void sendBroadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void sendBroadcastPlaylistSaved(String filename ) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Every change of state is kept in memory and also in preferences. commit writes
	 * synchronously, so a readStatus call from another component sees it right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	private void putStatus(String prefName, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_MANAGER,  MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) {
			return;
		}
		edit.putString(prefName, status.name());
		edit.commit();
		return;
	}



	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading. isSaving also counts it, because an expansion may save
	 * afterwards.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
