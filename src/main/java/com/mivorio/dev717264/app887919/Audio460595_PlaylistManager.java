/*
 * Runs playlist loading, expanding and saving as queued background jobs, each selected by an
 * intent action, and reports every outcome through local broadcasts. Each job records its progress
 * in a status value that is kept both in memory and in private shared preferences, so the static
 * helpers can query it without a service instance. A load or an expand stores its result in the
 * static current playlist, which a later save or expand then reads. Cancellation arrives through
 * onStartCommand on the calling thread and stops whichever loader or expander is currently working
 * on the worker thread.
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

public class Audio460595_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.mivorio.dev717264.app887919.Audio460595.PlaylistManager.";

	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String PREFERENCES = "com.mivorio.dev717264.app887919.Audio460595.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared by every instance and by callers through the static accessors, and replaced only
     * after a load or expand succeeds.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader for a load and, after savePlaylist replaces it, the loader doing a save, so
     * the cancel paths may reach either one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and not cleared anywhere here, so once a cancel has arrived, later
     * loads and expands handled by this instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio460595_PlaylistManager() {
        super("Audio460595_PlaylistManager");
    }

	/**
	 * A zero maximum age turns off the staleness check in loadPlaylist, so a saved playlist of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio460595_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio460595_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the value that setStatus persisted and falls back to UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left running to let the
        // save finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default of 86,400,000 ms applies, which is 24 × 60 × 60
            // × 1000, one day.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the status itself, so each branch below can report it without
            // setting it again.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);	
            
            // Cancellation is checked after the load returns, because a cancel request can arrive
            // on the main thread while loadPlaylist is still running.
            if (!(cancelled || (loader != null && loader.isCancelled()) 
                    || (expander != null && expander.isCancelled()))) {
	            if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast that a playlist is loaded.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The loader failed for some reason. Broadcast that the playlist was not loaded.
                	Intent failureIntent = new Intent();
                    failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is whatever loadPlaylist last set: NOT_FOUND, STALE or ERROR_LOADING.
                    failureIntent.putExtra(EXTRA_STATUS, status.name());
                    failureIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(failureIntent);
	            }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
		} else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist;
			// An expand only extends a playlist that is already loaded, and it keeps that
			// playlist's id and name.
			Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

			final Resources res = getResources();
			// Each of the four extras is a resource id for a string array, and all four arrays are
			// passed together to expand.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test, and savePlaylist then rejects it with an
            // ERROR_SAVING broadcast.
            final boolean saveAfterExpanding = !"".equals(filename) &&
            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null && res != null) {
				expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

				if (expander != null) {
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Carries the old playlist's metadata over, since the expander is built from
                    // only its id and name.
                    expander.description = oldPlaylist.description;
                    expander.imageUrl = oldPlaylist.imageUrl;
                    expander.author = oldPlaylist.author;
                    expander.link = oldPlaylist.link;
					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}

            // Checked before the result, because a cancel from the main thread can stop the
            // expander while expand is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
            } else if (playlist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
                // Given the old playlist, because currentPlaylist is still the old one until the
                // assignment below.
                AudioService.onPlaylistExpanded(oldPlaylist);
			    if (playlist != null) {
                    // Broadcast that a playlist has been expanded.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                // The save runs only after the expanded broadcast, so receivers get EXPANDED
                // before SAVING and then SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
    		} else {
    		    setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylist.id);
    		}
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
    		// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
    		// ERROR_SAVING.
    		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled by the onStartCommand() method.
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the request arrives, not after the jobs already
        // queued, which is the only way to interrupt a job that is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null)
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
        	stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so a slow read does not make the saved copy
                // look older.
                long time = System.currentTimeMillis();
                loader.load(this, filename);
            	if (!(loader.isCancelled() || loader.hasFailed())) {
                    // A positive maximum age rejects saved playlists that are older than it.
                    long age = time - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // The playlist is read only once it passes the age check, so a stale file
                        // is never read.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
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

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input skips straight to the error broadcast at the end of the method.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Saving uses a loader built around the playlist, and it replaces the loader field
            // that the cancel paths see.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist has been saved.
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If we reach this point, then the playlist was not saved.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The extras carry the current status field, so callers must call setStatus first, or the
     * broadcast reports the previous state.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent only after SAVED has been stored, so a receiver that calls getStatus sees SAVED.
     */
    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status so that the static status checks can read it.
        putStatus(PREF_STATUS, status);
    }

    /**
     * Uses commit rather than apply so that the value is written before the next job step, which
     * is fine because this runs on the worker thread.
     */
    private void putStatus(String name, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, playlistStatus.name());
                editor.commit();
            }
        }
    }

}
