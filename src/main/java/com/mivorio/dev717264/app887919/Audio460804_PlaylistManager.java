/*
 * Runs playlist work on a background worker thread: loading a saved playlist, expanding the
 * current playlist with entries from resource arrays, and saving it. Requests arrive as intents
 * with ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE and are handled one at a time in onHandleIntent,
 * while ACTION_CANCEL is caught earlier in onStartCommand so it can stop work already running.
 * Every status change is written to SharedPreferences, and static helpers such as
 * isLoadingOrExpanding read it back without an instance. Results go out as local broadcasts, and
 * the loaded or expanded playlist is kept in the static currentPlaylist, where a later EXPAND or
 * SAVE picks it up.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460804_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts
	 */
	private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460804.PlaylistManager";
	public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered with the local
	 * manager of this app process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	
	
	/**
	 * Extras
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager";
	/**
	 * Extra keys use a different prefix from the action and broadcast names, so they must be built
	 * from these constants rather than from getPrefix().
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	
	/**
	 * Static, so the playlist outlives each short-lived service instance. It is set by
	 * sendLoadedBroadcast and after a successful expand, and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch the loader, the expander and the flags.
	 */
	volatile private PlaylistLoader playlistLoader;
	volatile private PlaylistExpander playlistExpander;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	volatile private boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Returns the playlist only when loading succeeds and the file is fresh enough. Otherwise it
	 * returns null and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING, or
	 * unchanged if the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long elapsed = now - playlistLoader.timestamp;
								
					// A maxAgeMillisecs of 0 or less turns the check off. For example, with the
					// 86,400,000 ms default, a file stamped 90,000,000 ms ago is STALE. A negative
					// elapsed (a timestamp in the future) is also STALE.
					if (maxAgeMillisecs > 0 && !(elapsed >= 0 && elapsed <= maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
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
	
	/**
	 * Sets SAVED and broadcasts the filename on success. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
		
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * Every change is persisted immediately, so the static readers in other components see the
	 * same value as this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(name, status.name());
				// commit() writes synchronously, so a readStatus call made right after sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
	 * constant name, as saveStatus writes it, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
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
	
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The trailing dot is included, so callers can append their own key names.
	 */
	public static String getPrefix() {
		return PREFIX + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Like the checks around it, this reflects the last persisted status, which can outlive the
	 * service instance that wrote it.
	 */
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
	
	public Audio460804_PlaylistManager() {
		super("Audio460804_PlaylistManager");
	}
	
	// Builds a load request that accepts a saved playlist of any age
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460804_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents behind the one being handled, so cancellation must be
		// caught here, on the main thread, to reach a load or expand that is already running.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					// The loader is marked cancelled directly, and loadPlaylist and onHandleIntent
					// see this through isCancelled().
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// Stop any in-progress loading or expanding right away
		
		if (status != PlaylistStatus.SAVING) {
			// A running save is left alone so the file is not left half-written. Loads and expands
			// are cancelled only while they are running or pending.
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
	 
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a saved file older than 24 hours (86,400,000 ms) is
				// treated as stale. newLoadIntent passes 0 to accept any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename)) {
					// Shouldn't happen, but if filename isn't set, refuse to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancel from onStartCommand can set any of these three flags, so the result
					// of the load is discarded even if a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							sendLoadedBroadcast(playlist, filename);
						} else {
							// No playlist came back, and EXTRA_STATUS tells receivers why, for
							// example STALE or NOT_FOUND.
							Intent i = new Intent();
						
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean result;
				// A snapshot is used, so a concurrent change to currentPlaylist does not affect
				// this expansion partway through.
				Playlist current = currentPlaylist;
				
				if (current != null) {
					String playlistId = current.playlistId;
					// A missing resource id defaults to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving afterwards is off unless requested, and never for an empty filename
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist;
					
					// A cancel that arrived before expansion started ends the request here, so the
					// result branches below are skipped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, current.playlistId);
						playlist = null;
						result = false;
						return;
					} else if (current != null) {
						Resources res = getResources();
						
						if (res != null) {
							playlistExpander = new PlaylistExpander(current.playlistId,
									current.name);
							
							if (playlistExpander != null) {
								String[] newFiles = res.getStringArray(filesResId);
								String[] newTitles = res.getStringArray(titlesResId);
								String[] newDescs = res.getStringArray(descsResId);
								String[] newTypes = res.getStringArray(typesResId);
								// The expander starts from the current playlist's four arrays, and
								// expand combines them with the four arrays read from resources.
								playlistExpander.files = current.files;
								playlistExpander.trackTypes = current.trackTypes;
								playlistExpander.descriptions = current.descriptions;
								playlistExpander.titles = current.titles;
									
								playlist = playlistExpander
											.expand(newFiles, newTitles, newDescs, newTypes)
											.build();
								
								result = (playlist != null);
							} else {
								playlist = null;
								result = false;
							}
						} else {
							playlist = null;
							result = false;
						}
					} else {
						playlist = null;
						result = false;
					}
					
					// A cancellation during expand takes priority over the result, so a built
					// playlist is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (result) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(current);
						
						if (playlist != null) {
							Intent i = new Intent();
							
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before receivers are
							// told, so a receiver that calls getCurrentPlaylist gets the new one.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(i);
						}
						
						// This saves the newly built playlist, not the snapshot taken before
						// expanding.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever currentPlaylist holds, and it may be null if nothing has
				// been loaded or expanded yet, which leads to ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}


	
	/**
	 * currentPlaylist is set before the broadcast, so receivers can read it right away.
	 */
	private void sendLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent i = new Intent();
		
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(i);
			
		}
	}
	
	
}
