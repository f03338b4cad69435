/*
 * Loads, expands and saves playlists on the IntentService worker thread, which handles one queued
 * intent at a time and dispatches on the LOAD, EXPAND and SAVE actions. The working playlist lives
 * in a static field that successful load and expand broadcasts replace, and that EXPAND and SAVE
 * read. Each step records its progress through setStatus, both in a volatile field and in
 * SharedPreferences, so other components can poll it with readStatus and the is... helpers.
 * Results go out as local broadcasts. A CANCEL intent is acted on in onStartCommand on the main
 * thread by flagging the running loader or expander, and the worker checks those flags after it
 * loads or expands.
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

public class Audio460610_PlaylistManager extends IntentService {
    /**
     * Also used as the SharedPreferences file name and, with a trailing dot, as the value
     * getPrefix returns.
     */
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460610.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance. It is replaced by the loaded and expanded
     * broadcasts and by setCurrentPlaylist, and it is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read fields
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for whichever load or save ran last, so that onStartCommand and onDestroy
     * can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset, so once a cancel arrives, any LOAD or EXPAND still handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio460610_PlaylistManager() {
        super("Audio460610_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();

    	// Set up before any intent is handled, because every broadcast helper depends on it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a cancel can reach a loader or
        // expander that is already busy on the worker thread. The CANCEL intent is still passed to
        // super and reaches the empty branch in onHandleIntent.
        if (intent != null && "com.mivorio.dev717264.app887919.Audio460610.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(playlistStore != null) {
            	playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
            	expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // cancel any running processes
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
        	playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460610.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
            	// Without the extra, the default is one day (86400000 ms). createLoadIntent passes
            	// 0, which turns off the age check in loadPlaylist.
            	long maxAge = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if(filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename gives an error broadcast with no FILENAME extra; an empty
                    // one adds the empty string.
                    broadcastError(filename, null);
                    return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAge);
            	// Cancellation is checked after loadPlaylist returns, so a playlist read just
            	// before a cancel is dropped instead of broadcast.
            	if(this.cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
                if(playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                    return;
                }
                // Reached when nothing loaded. The status extra carries the reason loadPlaylist
                // set (STALE, NOT_FOUND or ERROR_LOADING).
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev717264.app887919.Audio460610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
				return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460610.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
            	// With no current playlist, the whole branch is skipped, and the result is
            	// ERROR_EXPANDING with neither a filename nor an id.
            	Playlist oldPlaylist = currentPlaylist;
            	Playlist playlist = null;
            	if(oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
	            	// Any resource id extra that is missing stays 0.
	            	int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
	            	// A null filename still passes the emptiness test, so the save depends only on
	            	// the flag; savePlaylist then reports ERROR_SAVING for it.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	if(this.cancelled) {
	            		playlist = null;
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, oldPlaylist.id);
	                    return;
	            	} else if(oldPlaylist != null) {
		            	Resources res = getResources();
		            	if(res != null) {
			        		// Kept in a field so that onStartCommand and onDestroy can cancel it
			        		// while expand is running.
			        		expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
			        		if(expander != null) {
				            	String[] fileList = res.getStringArray(filesResId);
				            	String[] titles = res.getStringArray(titlesResId);
				            	String[] descriptions = res.getStringArray(descriptionsResId);
				            	String[] trackTypes = res.getStringArray(trackTypesResId);
				        		expander.description = oldPlaylist.description;
				        		expander.copyright = oldPlaylist.copyright;
				        		expander.author = oldPlaylist.author;
				        		expander.imageUrl = oldPlaylist.imageUrl;
				        		// The four resource arrays become the tracks of a new playlist
				        		// that keeps the old playlist's id, name and metadata.
				        		playlist = expander.expand(fileList, titles, descriptions, trackTypes).build();
			        		}
		            	}

	            	}
            		// Cancellation is tested before the result, so a cancelled expand reports
            		// CANCELLED_EXPANDING even if build returned a playlist.
            		if(expander != null && expander.isCancelled()){
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
                    	} else if(playlist != null) {
                    		setStatus(PlaylistStatus.EXPANDED);
                    		// AudioService gets the old playlist first; broadcastPlaylistExpanded
                    		// only then swaps currentPlaylist for the expanded one.
                    		AudioService.onPlaylistExpanded(oldPlaylist);
            				broadcastPlaylistExpanded(playlist);
            				
            				// Saving happens after the expanded broadcast, so status goes from
            				// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            				if(saveAfterExpanding) {
            					savePlaylist(playlist, filename);
            				}
                    	} else {
                    		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    		broadcastError(null, playlistId);
                    	}
            		return;
            	}
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460610.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist toSave = currentPlaylist;
            	String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
            	savePlaylist(toSave, filename);
            	return;
            }
            if ("com.mivorio.dev717264.app887919.Audio460610.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Status is
     * set in every case except cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Replaces any earlier loader, so a cancel from this point on targets this load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
                    // which is over maxAge, so the result is STALE. A timestamp in the future
                    // (negative age) is also stale. A maxAge of 0 or less skips the check.
                    long age = now - playlistStore.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Only a fresh playlist is read and passed to AudioService.
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.Audio460610.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Both copies are updated: the field is for broadcasts in this service, and the preference
        // is for readStatus callers elsewhere.
        status = newStatus;
        saveStatusPref(STATUS_KEY, newStatus);
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        if(playlistToSave == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    	setStatus(PlaylistStatus.SAVING);
        // Stored in playlistStore like a load, but because status is SAVING, onDestroy will not
        // cancel it.
        playlistStore = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistStore != null) {
            try {
            	playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached only when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.Audio460610.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell apart which step failed, and how, from this status name.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
        	intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
        	intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev717264.app887919.Audio460610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the send, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev717264.app887919.Audio460610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
		}
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
    	final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null) {
	    	final SharedPreferences.Editor editor = prefs.edit();
	    	if(editor != null) {
	    		editor.putString(key, value.name());
	    		// commit writes synchronously; that is acceptable here because this runs on the
	    		// worker thread.
	    		editor.commit();
	    	}
    	}
    }


    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this service; the maxAge of 0 accepts a saved playlist of any
        // age.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460610.PlaylistManager.action.LOAD", null, context, Audio460610_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(STATUS_KEY)) {
    		status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the stored status, not the in-memory field, so they work without a
        // reference to the service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that a later EXPAND or SAVE will use.
        currentPlaylist = playlist;
    }

}
