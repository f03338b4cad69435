/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * with a local broadcast. LOAD reads a saved playlist through a Playlist.PlaylistLoader and checks
 * its age. EXPAND builds a new playlist from four string-array resources, using a
 * Playlist.PlaylistExpander seeded from the current playlist. SAVE writes the current playlist to
 * a file. The latest result is held in a static field, and each setStatus call also writes the
 * status to private shared preferences, so readStatus and the is* helpers can check progress from
 * any context. CANCEL is handled in onStartCommand on the main thread: it sets flags that the
 * worker checks, then stops the service.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio460592_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true in this class, so once CANCEL arrives, later LOAD requests on this
	 * instance end as CANCELLED_LOADING and later EXPAND requests as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives the service instance; getCurrentPlaylist and
	 * setCurrentPlaylist share it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrored into preferences by setStatus; error and not-loaded broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio460592_PlaylistManager() {
		super("Audio460592_PlaylistManager");
	}


	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		if (paramIntent != null) {
			String str = paramIntent.getAction();
			// signal cancel
			if ("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager.action.CANCEL".equals(str)) {
				// Runs immediately rather than waiting behind the job in the worker queue, so a
				// running loader or expander can see the cancel while it is still working.
				cancelled = true;
			    if (loader != null)
			    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    if (expander != null)
					expander.cancel();
				// stop the service
				stopSelf();
			}
		}
		// The intent is still passed on and queued, which is why onHandleIntent has an empty
		// CANCEL branch.
		return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	}

	@Override
	protected void onHandleIntent(Intent paramIntent) {
		if (paramIntent != null) {
			String str = paramIntent.getAction();

			if ("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager.action.LOAD".equals(str)) {
				setStatus(PlaylistStatus.LOADING);

				// get parameters
				String fn = paramIntent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
				// The default is 86,400,000 ms (one day) when the extra is absent;
				// createLoadIntent passes 0, which turns the age check off.
				long maxAgeMillis = paramIntent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (fn != null && !"".equals(fn))
				{
					// try and load saved playlist
					Playlist p = loadPlaylist(fn, maxAgeMillis);
					// A cancel can arrive while loadPlaylist is running, so all three cancel
					// sources are checked afterwards; any one of them discards the result.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// p is null after loadPlaylist has set NOT_FOUND, STALE or ERROR_LOADING,
						// and the not-loaded broadcast passes that status on.
						if (p != null)
						{
							if (p != null) {
								// Use a local broadcast if we don't need cross-process communication
				    			Intent intent = new Intent();
				    			intent.setAction("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    			intent.addCategory(Intent.CATEGORY_DEFAULT);

				    			// also store it on the static object for easy access
				    			currentPlaylist = p;

				    			intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fn);
				    			intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", p.id);
				    			// currentPlaylist is set before sending, so receivers that call
				    			// getCurrentPlaylist get the new playlist.
				    			broadcastManager.sendBroadcast(intent);
				    		}
						}
						else
						{
			    			// tell the caller the playlist could not be loaded
							// Use a local broadcast if we don't need cross-process communication
			    			Intent i = new Intent();
			    			// pass the info we collected back to the caller
			    			i.setAction("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    			i.addCategory(Intent.CATEGORY_DEFAULT);
			    			i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
			    			i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", fn);

			    			broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);

			    		sendErrorBroadcast(fn, null);

			    		return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					sendErrorBroadcast(fn, null);
				}
			}
			else if ("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager.action.EXPAND".equals(str))
			{
		    	// expand the current playlist
		    	setStatus(PlaylistStatus.EXPANDING);

		    	// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; otherwise it
		    	// reports ERROR_EXPANDING with no id.
		    	Playlist playlist = getCurrentPlaylist();

		    	if (playlist != null)
		    	{
			    	Playlist p = null;

			    	String id = playlist.id;

			    	// process parameters from the intent
			    	int filesResId = paramIntent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
			    	int titlesResId = paramIntent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
			    	int descsResId = paramIntent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    	int typesResId = paramIntent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			    	// A null filename still passes the empty-string test below, so with
			    	// SAVE_AFTER_EXPANDING set, savePlaylist later rejects it with ERROR_SAVING.
			    	String filename = paramIntent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");

			    	// only save afterwards if a filename was given
			    	boolean save = !"".equals(filename)
			    			&& paramIntent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			    	// Checked before the expander is built, so a cancel already received skips the
			    	// resource reads entirely.
			    	if (cancelled)
			    	{
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			    		sendErrorBroadcast(null, playlist.id);
			    		return;

			    	}
					else if (getResources() != null)
					{
		    			// Expand the loaded playlist
		    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

		    			if (expander != null)
		    			{
		    				String[] files = getResources().getStringArray(filesResId);
		    				String[] titles = getResources().getStringArray(titlesResId);
		    				String[] descrs = getResources().getStringArray(descsResId);
		    				String[] types = getResources().getStringArray(typesResId);

		    				// copy the playlist's settings to the expander
		    				expander.settings = playlist.settings;
		    				expander.metadata = playlist.metadata;
		    				expander.properties = playlist.properties;
		    				expander.attributes = playlist.attributes;
		    				p = expander.expand(files, titles, descrs, types).build();
		    			}
		    		}

					// The expander can be cancelled from the main thread while expand runs; in
					// that case p is dropped and the source playlist id is reported.
					if (expander != null && expander.isCancelled())
		    		{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

		        		sendErrorBroadcast(null, id);
		        		return;
		    		}
		    		else
		    		{
		    			if (p != null)
		    			{
		    				setStatus(PlaylistStatus.EXPANDED);

		    				// AudioService gets the source playlist, while the broadcast and
		    				// currentPlaylist get the expanded p.
		    				AudioService.onPlaylistExpanded(playlist);

			    			if (p != null) {
			    				// Use a local broadcast if we don't need cross-process communication
				    			Intent intent = new Intent();
				    			intent.setAction("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    			intent.addCategory(Intent.CATEGORY_DEFAULT);

				    			// also store it on the static object for easy access
				    			currentPlaylist = p;

				    			intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", p.id);
				    			broadcastManager.sendBroadcast(intent);
				    		}

			    			// Saving runs after the expanded broadcast, so receivers learn of the
			    			// expansion before the save result.
			    			if (save)
			    			{
			    				// save the expanded playlist
			    				savePlaylist(p, filename);
							}
		    			}
		    			else
		    			{
		    				setStatus(PlaylistStatus.ERROR_EXPANDING);

		    				sendErrorBroadcast(null, id);
		    			}
		    		}
		    	}
		    	else
		    	{
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);

		    		sendErrorBroadcast(null, null);
		    	}
			} else if ("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager.action.SAVE".equals(str)) {
				// save the playlist
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist handles a null current playlist or filename by reporting
				// ERROR_SAVING.
				String filename = paramIntent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");

				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager.action.CANCEL".equals(str)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * The SAVING check stops a loader that savePlaylist created for writing from being marked
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel any pending loading or expanding
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every send method uses this field, so broadcasts depend on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	private void setStatus(PlaylistStatus status){
		this.status = status;
		writeStatus("STATUS", this.status);
	}

	/**
	 * commit writes synchronously, so readStatus called from another context sees the new value at
	 * once.
	 */
	private void writeStatus(String name, PlaylistStatus status) {
		// write the status to the preferences if possible
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Returns the playlist only if it loaded without cancel or failure and is fresh enough.
	 * Otherwise it returns null, and the status says why. The clock is read before load, so time
	 * spent loading does not count toward the age. Example: with maxAgeMillis 86,400,000 and a
	 * timestamp 90,000,000 ms before now, diff exceeds the limit, giving STALE and null. A
	 * timestamp in the future makes diff negative, which is also STALE. A maxAgeMillis of 0 or
	 * less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
    	if (loader != null)
    	{
        	try {
        		long now = System.currentTimeMillis();
    			// first load the marker file
    			loader.load(this, filename);

        		if (!loader.isCancelled() && !loader.hasFailed()) {
        			// see how old the file is
        			long diff = now - loader.timestamp;
        			if (maxAgeMillis <= 0 || (0 <= diff  &&  diff <= maxAgeMillis)) {
        				result = loader.readPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
    				}
    			    else
        				setStatus(PlaylistStatus.STALE);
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
		return result;
	}

	/**
	 * Replaces the loader field with one wrapping p for writing. Setting SAVING first is what lets
	 * onDestroy leave that loader running.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// save the playlist
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			sendErrorBroadcast(filename, null);

			return;
		}
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			sendSavedBroadcast(filename);

		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			sendErrorBroadcast(filename, null);

			e.printStackTrace();
		}
	}

	private void sendSavedBroadcast(String filename) {
		// Use a local broadcast if we don't need cross-process communication
		Intent i = new Intent();
		// pass the info we collected back to the caller
		i.setAction("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Filename and id are added only when non-null, so receivers must treat both extras as
	 * optional.
	 */
	private void sendErrorBroadcast(String filename, String id) {
		// Use a local broadcast if we don't need cross-process communication
		Intent i = new Intent();
		// pass the info we collected back to the caller
		i.setAction("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			i.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", id);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * valueOf throws IllegalArgumentException for a string that is not a constant name;
	 * writeStatus stores only name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// read saved status from the preference if possible
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.mivorio.dev717264.app887919.Audio460592.PlaylistManager.action.LOAD", null,
				context, Audio460592_PlaylistManager.class);
		result.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
		// Zero makes loadPlaylist accept a saved playlist of any age.
		result.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * The shared start of this service's action and broadcast strings.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev717264.app887919.Audio460592.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING counts as loading, so this is true during either phase.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING also counts here, since an expand may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
