/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query progress through
 * readStatus and the is… helpers without binding to the service. The loaded or expanded playlist
 * is kept in a static field, shared through getCurrentPlaylist and setCurrentPlaylist, and expand
 * and save work on whatever that field holds when their intent is handled. A cancel intent is
 * caught in onStartCommand on the main thread, before it is queued, so it can flag the loader and
 * expander of work already in progress.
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

public class Audio460799_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; onDestroy and the broadcast methods read this
     * copy instead of the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent in onStartCommand on the main thread and read on the worker
     * thread after loading and before expanding, hence volatile. Nothing in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and every save; onStartCommand and onDestroy mark it CANCELLED from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private static final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460799.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460799.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460799.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460799.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.";
    private static final String MESSAGE_PREFIX = "com.mivorio.dev717264.app887919.Audio460799.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED = MESSAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = MESSAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = MESSAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = MESSAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = MESSAGE_PREFIX + "broadcast.ERROR";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String STATUS_PREFS = "com.mivorio.dev717264.app887919.Audio460799.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance. It is written by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Every broadcast action string starts with this prefix, so receivers can match all of this
     * service's messages by it.
     */
    public static String getPrefix() {
        return MESSAGE_PREFIX;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * even when no service instance exists; a status never written reads as UNKNOWN and makes each
     * of them return false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus theStatus = Audio460799_PlaylistManager.readStatus(contextWrapper);
        return (theStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus theStatus = Audio460799_PlaylistManager.readStatus(contextWrapper);
        return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus theStatus = Audio460799_PlaylistManager.readStatus(contextWrapper);
        return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. An intent built
     * without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(Audio460799_PlaylistManager.ACTION_LOAD, null, context, Audio460799_PlaylistManager.class);
        i.putExtra(Audio460799_PlaylistManager.FILENAME_EXTRA, fileName);
        i.putExtra(Audio460799_PlaylistManager.MAX_AGE_EXTRA, 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return Audio460799_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        Audio460799_PlaylistManager.currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio460799_PlaylistManager.STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if(prefs.contains(Audio460799_PlaylistManager.STATUS_KEY)) {
                String status = prefs.getString(Audio460799_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf needs the exact constant name; saveStatus stores it with name(), so the
                // two stay in step.
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    public Audio460799_PlaylistManager() {
        super("Audio460799_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread and cannot stop the worker directly, so it only signals the loader
     * and expander through their state and leaves them to notice.
     */
    @Override
    public void onDestroy() {

        // Cancel loading if we are not saving and the loader is still running.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expanding if the expander is still running.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // Handle ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL intents.
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                // Load the specified playlist.
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The default is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel that arrives mid-load turns
                    // the result into CANCELLED_LOADING and an error broadcast, overwriting FRESH
                    // or STALE even when a playlist was read.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            broadcastLoaded(newPlaylist, filename);
                        } else {
                            // The broadcast carries the status loadPlaylist left behind, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // was loaded.
                            broadcastNotLoaded(newPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the static playlist, so a call to setCurrentPlaylist during
                // expansion does not change what is expanded.
                final Playlist currentPlaylist = Audio460799_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    Playlist.PlaylistExpander newExpander = null;
                    // A missing extra yields 0, which is not a valid resource id, and
                    // getStringArray would then throw Resources.NotFoundException. Callers
                    // therefore have to supply all four array ids.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int trackTypeResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs the flag and a filename other than "". A null filename still
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    // Checked before any resource work, so a cancel that came in earlier skips the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            newExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (newExpander != null) {
                                // Storing the expander in the field before expand runs lets
                                // onStartCommand or onDestroy cancel it partway through.
                                expander = newExpander;
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] trackTypes = resources.getStringArray(trackTypeResId);

                                // Copy the name, description, path and type of the current playlist
                                // to the expander.
                                newExpander.name = currentPlaylist.name;
                                newExpander.description = currentPlaylist.description;
                                newExpander.name = currentPlaylist.name;
                                newExpander.source = currentPlaylist.source;
                                // The four arrays are handed to expand as parallel lists, and
                                // build then produces the new playlist.
                                newPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence, so a playlist built after the cancel flag was
                    // set is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the snapshot taken before expansion, while
                        // broadcastExpanded then puts the new playlist into the static field.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        broadcastExpanded(newPlaylist);
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after
                            // expand-and-save the stored status is no longer EXPANDED.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report, so
                    // the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Audio460799_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // Handle ACTION_CANCEL requests to cancel any current load or expand operation.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, which is what lets
        // a cancel reach work that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Set the cancel flag so that ongoing operations can be aborted cleanly.
                cancelled = true;

                // Cancel any ongoing load operation.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel any ongoing expand operation.
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, including a cancel, which then
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }


    // Load a playlist from file unless it is older than the allowed age.
    // This method may run on a worker thread.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before load starts, so a cancel arriving during load can mark it.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            boolean canceled = false;
            try {

                // Captured before loading, so the age is measured from when the request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                canceled = loader.isCancelled();
                if (!canceled) {
                    // On failure the method returns null with ERROR_LOADING.
                    if (!loader.hasFailed()) {
                        long lastModified = loader.timestamp;
                        boolean isFresh = false;
                        // For example, a timestamp 3600000 ms before now with the one-day limit
                        // gives age 3600000, which is fresh. A timestamp in the future gives a
                        // negative age, which counts as stale whenever a limit is set.
                        long age = now - lastModified;
                        if (maxAgeMillis > 0L) {

                            // A maximum age was given, so the playlist is fresh only within it.
                            if (age >= 0L && age <= maxAgeMillis) {
                                isFresh = true;
                            }
                        } else {
                            // No maximum age was given, so the playlist is fresh regardless of its age.
                            isFresh = true;
                        }
                        if (isFresh) {
                            // Only a fresh file is read. A stale one leaves result null, which
                            // leads onHandleIntent to send broadcastNotLoaded with STALE.
                            result = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }

            } catch (final FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it, which gives a missing
                // file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    // Save the provided playlist using the given filename.
    // This method may run on a worker thread.
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the input before the status changes to SAVING, so bad input ends in ERROR_SAVING
        // together with an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This wraps the playlist for writing and replaces the loader field; onDestroy then
            // skips it because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field serves this instance, and the preferences serve readStatus callers elsewhere.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newValue) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newValue.name());
                // commit writes synchronously, so once it returns readStatus in another component
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist newPlaylist, String filename) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before sending, so receivers that call getCurrentPlaylist
            // get the new playlist.
            Audio460799_PlaylistManager.currentPlaylist = newPlaylist;
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(Playlist newPlaylist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell the reasons for a failed load apart.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio460799_PlaylistManager.currentPlaylist = newPlaylist;
            intent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always includes the current status; filename and id are added only when they are non-null,
     * so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (id != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
