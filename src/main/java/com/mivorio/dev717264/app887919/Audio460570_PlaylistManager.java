/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept both in the volatile status
 * field and in private shared preferences under "STATUS", so the static helpers can read it from
 * any context without a service instance. The loaded or expanded playlist sits in a static field
 * that EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come first. Cancellation
 * arrives through onStartCommand on the main thread, which flags and cancels the active loader or
 * expander; onHandleIntent checks those flags once its work returns.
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

public class Audio460570_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names below start with this prefix, but the extra keys use a shorter
	 * one without the Audio460570 segment.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.";
	}

	/**
	 * Static, so it outlives a destroyed service instance while the process lives and is shared
	 * with the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander from the main
	 * thread while the worker thread is using them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
	 * a stored string that matches no constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING.equals(loadStatus(context));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus loadStatus = loadStatus(context);
		return PlaylistStatus.LOADING.equals(loadStatus) || PlaylistStatus.EXPANDING.equals(loadStatus);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus loadStatus = loadStatus(context);
		return PlaylistStatus.SAVING.equals(loadStatus) || PlaylistStatus.EXPANDING.equals(loadStatus);
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, whereas intents without this extra
	 * get the 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.action.LOAD", null, context, Audio460570_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public Audio460570_PlaylistManager() {
		super("Audio460570_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must exist before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a running save is not marked cancelled when
		// the service is destroyed.
		if (!PlaylistStatus.SAVING.equals(status) && loader != null &&
		    (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		// Unknown actions fall through every branch and do nothing.
		final String action = intent.getAction();
		if ("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.action.LOAD".equals(action)) {
			// Persisted before any checks so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
			// 86400000 ms is 24 hours.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over any result, so a playlist loaded despite a cancel is
				// neither stored nor announced.
				if (cancelled || (loader != null && loader.isCancelled()) || 
				    (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			
		} else if ("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a snapshot, so a setCurrentPlaylist call during expansion cannot swap the
			// playlist under it.
			Playlist initialPlaylist = currentPlaylist;
			if (initialPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String initialPlaylistId = initialPlaylist.id;
				// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for
				// an id that does not exist, so callers must supply all four.
				int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
				// A null filename still passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean save = (!"".equals(filename) &&
				    intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist res = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;
				} else if (initialPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
						if (expander != null) {
							String [] files = resources.getStringArray(filesResId);
							String [] titles = resources.getStringArray(titlesResId);
							String [] descriptions = resources.getStringArray(descriptionsResId);
							String [] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander starts from the current playlist's four lists, and
							// expand then works from these together with the four resource arrays.
							expander.files = initialPlaylist.files;
							expander.titles = initialPlaylist.titles;
							expander.descriptions = initialPlaylist.descriptions;
							expander.trackTypes = initialPlaylist.trackTypes;
							res = expander.
							    expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after building because expander.cancel() may be called from the main
				// thread while expand is running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylistId);
				} else if (res == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, initialPlaylistId);
				} else if (res != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the playlist as it was before expansion, and only
					// afterwards is currentPlaylist replaced by res.
					AudioService.onPlaylistExpanded(initialPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = res;
					broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", res.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					if (save) {
						// Runs after the EXPANDED broadcast, moving status on to SAVING and then
						// SAVED or ERROR_SAVING.
						savePlaylist(res, filename);
					}
				}
			}

		} else if ("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.action.SAVE".equals(action)) {
			// A null currentPlaylist or missing filename ends in ERROR_SAVING via savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			Playlist initialPlaylist = currentPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
			savePlaylist(initialPlaylist, filename);

		} else if ("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the work it cancels; the CANCEL intent itself
		// is still queued by super and ignored later.
		if (intent != null && "com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null unless the saved playlist is readable and young enough. Example: a timestamp of
	 * 1000 and now of 90,000,000 with maxAgeMillis 86,400,000 gives age 89,999,000, which is over
	 * the limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist res = null;
		loader = new PlaylistLoader(); 
		if (loader != null) {
			try {
				// Taken before the load so the age is measured from the request, not from when
				// reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
			    if (!loader.isCancelled() && !loader.hasFailed()) {
			    	long age = now - loader.timestamp;
			    	// a non-positive max age accepts a saved playlist of any age
			    	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
			    	} else {
				    	res = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					    // AudioService hears of the playlist before the PLAYLIST_LOADED broadcast
					    // is sent.
					    AudioService.onPlaylistLoaded(res);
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
		return res;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING
	 * and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader here is what onDestroy relies on: with status SAVING it leaves
			// this loader running.
			loader = new PlaylistLoader(playlist); 
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				ok = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}			
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is visible to loadStatus callers as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus("STATUS", value);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager", Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460570.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed; filename and playlist id are added
		// only when known.
		broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
