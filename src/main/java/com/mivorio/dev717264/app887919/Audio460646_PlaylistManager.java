/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every status change goes through setStatus,
 * which updates the instance field and also writes it to shared preferences, so other components
 * can poll progress through the static readStatus helpers without holding an instance. A
 * successful load or expand replaces the static currentPlaylist, which later EXPAND and SAVE
 * intents then work on. Cancel intents are handled in onStartCommand on the main thread: they set
 * volatile flags and cancel the loader or expander, and the worker checks these after each step.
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

public class Audio460646_PlaylistManager extends IntentService {
	
	// Local Broadcast Intent actions
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// Intent actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Intent extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; if the extra is absent,
	 * onHandleIntent uses 24 hours instead.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * All four resource-id extras default to 0 when absent, and getStringArray throws
	 * Resources.NotFoundException for an id that does not exist, so an EXPAND intent needs all
	 * four.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Receivers read this extra by its literal string; it holds PlaylistStatus.name() taken at
	 * broadcast time.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
	
	// Shared prefs file name
	private static final String PLAYLIST_MANAGER_FILE = "com.mivorio.dev717264.app887919.Audio460646.PlaylistManager";
	
	// Shared prefs key for the status
	private static final String PREFS_STATUS = "STATUS";
	
	// The current playlist
	private static Playlist currentPlaylist = null;
	
	// The current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The loader - required for cancelling
	private volatile Playlist.PlaylistLoader loader = null;
	
	// The expander - required for cancelling
	private volatile Playlist.PlaylistExpander expander = null;
	
	// Local broadcaster
	private LocalBroadcastManager broadcaster = null;
	
	// Cancelled flag
	private volatile boolean cancelled = false;
	
	/**
	 * Passes a max age of 0, so the loaded header is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String streamUrl) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Audio460646_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, streamUrl);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Writes status to shared prefs for the specified key
	private void writeStatus(String key, PlaylistStatus status) {
		// commit writes synchronously before returning, so a readStatus call from another
		// component right afterwards sees the new value.
		SharedPreferences p = getSharedPreferences(PLAYLIST_MANAGER_FILE, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(key, status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Returns null when the header is stale, cancelled, invalid, missing or unreadable. Stale,
	 * invalid, missing and unreadable set their own status; cancelled leaves the status the
	 * caller set.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load runs, so the age is measured from the start of the
				// load, not from its end.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: header timestamp 1,000 and now 5,000 give an age of 4,000 ms; with
					// a max age of 3,000 this is STALE. A negative age, meaning a timestamp in the
					// future, is also treated as stale.
					long loaderAge = now - loader.timestamp;
					if (maxAgeMillis > 0L && (loaderAge < 0L || loaderAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(PLAYLIST_MANAGER_FILE, MODE_PRIVATE);
		if (p != null && p.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(p.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Used by the static field initializers, so it must not depend on any instance state.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460646.PlaylistManager.";
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio460646_PlaylistManager() {
		super("Audio460646_PlaylistManager");
	}
	
	/**
	 * The field is static, so every service instance shares it; it sets the playlist that the next
	 * EXPAND or SAVE uses.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips saving and ends as ERROR_SAVING with an
	 * error broadcast. The loader field is reused here, and onDestroy does not cancel it while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean failed = true;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    failed = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!failed) {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
            }
		}
		// failed starts as true, so invalid arguments and an IOException both reach this branch.
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	// Sets the status to the specified status
	private void setStatus(PlaylistStatus status) {
		// The field is set first because the broadcast helpers read status.name() for their
		// extras.
		this.status = status;
		writeStatus(PREFS_STATUS, status);
	}
	
	/**
	 * These checks read the persisted status rather than the field, so any component with a
	 * Context can call them.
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
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers need this reference; onCreate runs before any onHandleIntent, so
		// it is set by then.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load or expand is
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
				
				// LOADING is stored before the extras are checked, so isLoadingOrExpanding is true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when the intent has
				// no max-age extra.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
				} else {
					Playlist playlist = loadPlaylist(fileName,maxAgeMillis);
					
					// Cancellation is checked first, so a cancel ends as CANCELLED_LOADING even if
					// a playlist was read. A cancelled expander left over from an earlier expand
					// also counts here.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName,null);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load; a failed or stale
						// load keeps the previous one.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed, for example STALE,
						// NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the current playlist
				Playlist source = currentPlaylist;
				
				// source is a local snapshot, so a later setCurrentPlaylist does not change which
				// playlist this expand reads.
				if (source != null) {
					
					String playlistId = source.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the flag and a file name that is not empty. A null name
					// passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					
					// A cancel that arrived before the work starts ends the intent at once, with
					// no resources read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,source.id);
						return;
					} else if (source != null) {
						
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs.
							expander = new Playlist.PlaylistExpander(source.id,source.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								// The expander constructor takes only id and name, so the other
								// metadata is copied from source by hand.
								playlistExpander.description = source.description;
								playlistExpander.imageUrl = source.imageUrl;
								playlistExpander.author = source.author;
								playlistExpander.link = source.link;
								playlist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// The expander may have been cancelled while expanding
					if (expander != null && expander.isCancelled()) {
						// Checked before the result, so a cancel during expand discards any
						// playlist that was built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the pre-expansion source, before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(source);
						
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(expandedIntent);
						
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// Save the current playlist
				setStatus(PlaylistStatus.SAVING);
				
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// Playlist to save is always the currentPlaylist
				savePlaylist(currentPlaylist, fileName);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The file name and playlist id are added only when not null, so receivers must allow either
	 * extra to be missing.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
    		intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while the worker may still be inside onHandleIntent; the
			// volatile flags let the worker see the cancel. The cancelled flag is never reset on
			// this instance.
			if (ACTION_CANCEL.equals(action)) {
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
		// The cancel intent is still queued by super, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
