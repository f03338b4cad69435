/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Each action records a PlaylistStatus
 * both in the status field and in a private SharedPreferences file, so the static readStatus
 * helpers can answer from any Context without a service instance. The static loadedPlaylist is the
 * playlist shared between requests: EXPAND and SAVE read it, and a successful load or expand
 * replaces it just before its broadcast goes out. A CANCEL intent is acted on in onStartCommand on
 * the main thread, which sets the cancelled flag and cancels whichever loader or expander is held
 * while the worker is still busy.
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

public class Audio460776_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD   = "com.mivorio.dev717264.app887919.Audio460776.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460776.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.mivorio.dev717264.app887919.Audio460776.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460776.PlaylistManager.action.CANCEL";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process get them, and
	 * each carries CATEGORY_DEFAULT.
	 */
	public static final String NOTIFY_PLAYLIST_LOADED     = "com.mivorio.dev717264.app887919.Audio460776.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String NOTIFY_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String NOTIFY_PLAYLIST_EXPANDED   = "com.mivorio.dev717264.app887919.Audio460776.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String NOTIFY_PLAYLIST_SAVED      = "com.mivorio.dev717264.app887919.Audio460776.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String NOTIFY_ERROR               = "com.mivorio.dev717264.app887919.Audio460776.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * createLoadIntent puts 0 here, which turns the age check off; a LOAD intent without this
	 * extra gets one day, 1000*60*60*24 = 86,400,000 ms.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

	private static final String PREF_NAME = "com.mivorio.dev717264.app887919.Audio460776.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; IntentService stops itself once its queue is
     * empty.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true in this instance; LOAD checks it after loading, and EXPAND checks it
	 * before building the expander.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent worker so cancel and onDestroy can reach it; savePlaylist also
	 * replaces it with a loader that wraps the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio460776_PlaylistManager() {
		super("Audio460776_PlaylistManager");
	}

	public static String getKeyPrefix() {
		// For example, this gives PREF_NAME followed by a dot.
		return PREF_NAME + '.';
	}

	/**
	 * These helpers read the stored status, not the instance field, so they work without a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (preferences != null && preferences.contains(KEY_STATUS)) {
			String name = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio460776_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Builds an explicit intent for this service; a max age of 0 makes loadPlaylist accept a file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460776_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every notify and error method uses broadcastManager, and the framework calls onCreate
		// before any intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leave saving alone if there is any
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work starts, so readers can see the load in
				// progress.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				
		    	// A null or empty filename fails at once; a null name leaves EXTRA_FILENAME out of
		    	// the error broadcast.
		    	if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// A cancelled load reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
					} else {
						// A null playlist leaves the status set by loadPlaylist (STALE, NOT_FOUND
						// or ERROR_LOADING), and that status is sent with the broadcast.
						if (playlist != null) {
				            notifyPlaylistLoaded(playlist, filename);
						} else {
							notifyPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The base is whatever getCurrentPlaylist returns; without one the result is
				// ERROR_EXPANDING with no filename or id extras.
				Playlist basePlaylist = getCurrentPlaylist();
				String currentPlaylistId = null;

				if (basePlaylist != null) {
					currentPlaylistId = basePlaylist.playlistId;

					// All four extras must name string-array resources; the default 0 is not a
					// valid resource id, so getStringArray would throw.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the extra is set and the filename is not empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					// Returns before any expander is built, and the error broadcast carries the
					// base playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					} else {
						if (basePlaylist != null) {
							Resources res = getResources();
							
							if (res != null) {
								expander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.name);
								
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// Carry the base playlist's settings over to the expanded one
									Playlist.PlaylistExpander currentExpander = expander;
									// Repeat mode, current index, shuffle mode and position are
									// copied, so the expanded playlist resumes where the base one
									// was.
									currentExpander.repeatMode = basePlaylist.repeatMode;
									currentExpander.currentIndex = basePlaylist.getCurrentIndex();
									currentExpander.shuffleMode = basePlaylist.shuffleMode;
									currentExpander.position = basePlaylist.position;
		
									// The expander is already in the field during this call, so a
									// CANCEL arriving meanwhile can reach it.
									expandedPlaylist = currentExpander
											.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Checked before the result, so a cancel during expand throws away a playlist
					// that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the base playlist, before notifyPlaylistExpanded
						// replaces loadedPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);

						if (expandedPlaylist != null) {
							notifyPlaylistExpanded(expandedPlaylist);
						}

						if (saveAfterExpanding) {
							// Runs on the same worker thread, so the status moves from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so this can act
			// while the worker is busy; the intent still goes to super below and later reaches
			// onHandleIntent, which does nothing for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// If we're currently loading, try to stop it.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// onDestroy, which follows, also cancels a loader or expander that is still
				// pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcasts read the status field for EXTRA_STATUS, so setStatus has to run before
	 * broadcastError or notifyPlaylistNotLoaded.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent reading does not add to the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long lastModified = loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds maxAge, so the status is STALE and null is returned; a timestamp in
					// the future gives a negative age and is also stale.
					long age = now - lastModified;
					
					// Optionally reject if older than maxAge; a maxAge <= 0 accepts any age
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before notifyPlaylistLoaded stores the playlist in
						// loadedPlaylist.
						AudioService.onPlaylistLoaded(playlist);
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

	private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a new loader that replaces the field, which is why
			// onDestroy leaves the loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					notifyPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void notifyPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(NOTIFY_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (playlist != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			// loadedPlaylist is set before the broadcast, so a receiver calling getCurrentPlaylist
			// gets this playlist.
			loadedPlaylist = playlist;

			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void notifyPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
		// receivers can tell why nothing was loaded.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void notifyPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(NOTIFY_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		if (playlist != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			loadedPlaylist = playlist;

			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void notifyPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(NOTIFY_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(NOTIFY_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always sent; filename and playlist id are added only when they are
		// non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

    	broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable because setStatus is only
				// called from the worker thread, and the status is on disk before the next step.
				editor.commit();
			}
		}
	}
}
