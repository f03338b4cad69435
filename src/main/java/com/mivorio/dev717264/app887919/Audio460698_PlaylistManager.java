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

/**
 * Handles LOAD, EXPAND and SAVE one at a time on a worker thread, while CANCEL is acted on in
 * onStartCommand. Each status change is also written to SharedPreferences so the static isX
 * helpers can read it from any component.
 */
public class Audio460698_PlaylistManager extends IntentService {

    // Prefix to ensure action name is unique to this application
    public static String getPrefix() {
        // Every action and broadcast name is built from this prefix, so senders and receivers must
        // use the same string. The extra keys are separate constants and do not use it.
        return "com.mivorio.dev717264.app887919.Audio460698.PlaylistManager.";
    }

    // Actions that we know how to handle
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Extra values that this class accepts
    private static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra values from the playlist to expand
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Status extras for broadcasts
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

    // For looking after our default SharedPreferences
    private static final String PREFS_DEFAULT_NAME = "com.mivorio.dev717264.app887919.Audio460698.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast helper relies on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;

    // The current playlist
    private static Playlist currentPlaylist = null;

    /* Volatiles are used here for variables that are read or written by different threads.
     */

    // Current status of this class
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The loader that we create during loading
    private volatile Playlist.PlaylistLoader loader = null;
    // The builder that we create during expansion
    private volatile Playlist.PlaylistExpander builder = null;

    /**
     * Written on the main thread by a cancel intent and read on the worker thread. The code here
     * only ever sets it to true.
     */
    private volatile boolean cancelled = false;


    public Audio460698_PlaylistManager() {
        super("Audio460698_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to 24 hours.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460698_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Loads a playlist from a file synchronously
     * @return The loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        PlaylistStatus finalStatus = null;

        Playlist playlist = null;

        // Kept in a field so a cancel intent or onDestroy on the main thread can mark it cancelled
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // Age is measured from when loading started, not when it finished.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: start 10,000 and lastModified 4,000 give an age of 6,000. With a
                    // max of 5,000 that is stale, and so is any negative age.
                    long playlistAge = startTime - loader.timestamp;
                    // If there is a maximum allowed age and the playlist's age exceeds that maximum or is invalid then the playlist is stale
                    if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        // The playlist stays null, so the caller sends PLAYLIST_NOT_LOADED with
                        // status STALE. If the loader reports cancelled without throwing, no
                        // status is set here and LOADING remains.
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = loader.readPlaylist(this);

                        // The status becomes FRESH before AudioService is told about the playlist.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the Service that the Playlist has been loaded
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    finalStatus = PlaylistStatus.ERROR_LOADING;
                }

            } catch (FileNotFoundException exc) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass. It lets receivers tell a missing file apart from other read
                // errors.
                finalStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                finalStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (finalStatus != null) {
                setStatus(finalStatus);
            }
        }
        return playlist;
    }


    /**
     * Gets the save status of this service from a previous instance
     * @param contextWrapper Context to read status from
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returned when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Read status of service started in previous process
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_DEFAULT_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a current enum
            // constant, so renaming a constant breaks reading a value saved earlier.
            result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Sets the save status of this service
     * @param status Status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the stored preference are updated together; the static helpers read only
        // the preference.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }


    /**
     * Sets the current playlist
     * @param playlist The new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio460698_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the current playlist to a file synchronously
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, a null filename or an empty filename reports ERROR_SAVING without
        // touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // Save current playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // This replaces the loader field, so a cancel intent arriving now marks this
                    // save loader as cancelled. onDestroy leaves it alone while the status is
                    // SAVING.
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                    // Reached only when save did not throw; it skips the error path below.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Reached only after an IOException from save.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Sends an action to indicate that the current playlist has been saved.
     * @param filename File that the playlist has been saved to
     */
    private void broadcastSaved(String filename) {
        Intent loadedIntent = new Intent();
        // Receivers must match this exact action string.
        loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        loadedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(loadedIntent);
    }


    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at call time is sent, so callers must call setStatus before broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * Gets the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Indicates whether the service is currently expanding a playlist
     * @param contextWrapper Context to read status from
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }


    /**
     * Indicates whether the service is currently loading or expanding a playlist
     * @param contextWrapper Context to read status from
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }


    /**
     * Indicates whether the service is currently saving a file or expanding a playlist
     * @param contextWrapper Context to read status from
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is delivered, so the manager is ready for
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Stores a status value in the default shared preferences for this class.
     * @param key Key to store the value against
     * @param status Status to store
     */
    private void saveStatus(String key, PlaylistStatus status) {

        // Operate using the default shared preferences associated with this class
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_DEFAULT_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit is synchronous, so the status is stored before the next step and readers
                // see it straight away.
                editor.commit();
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // IntentService runs intents one at a time, so a queued CANCEL would only run after
            // the current job. Handling it here on the main thread reaches the loader or builder
            // that is busy now.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop even if other intents are still queued.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent; the CANCEL branch
        // there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel a loader that is still busy unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel an expansion that is still busy
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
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
                // When the extra is absent, the max age defaults to 1000*60*60*24 = 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // If cancelled then report the cancellation instead of the result
                    if ((cancelled) || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        // Cancellation wins even if a playlist was loaded, and currentPlaylist is
                        // left unchanged. A builder left from an earlier EXPAND on this instance
                        // also counts.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {

                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Store the latest playlist
                            currentPlaylist = playlist;

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // The id lets receivers match the broadcast to a playlist.
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }

                        // Null playlist
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is NOT_FOUND, ERROR_LOADING or STALE.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot, so a setCurrentPlaylist call during expansion does not change what
                // is expanded.
                final Playlist playlistToExpand = currentPlaylist;
                String expandedPlaylistId = null;

                if (playlistToExpand != null) {
                    expandedPlaylistId = playlistToExpand.id;

                    // IDs of resources
                    final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The playlist that we will create by expanding the current playlist. This will be set to null if an error occurred.
                    Playlist expandedPlaylist = null;

                    // If cancelled then end this task immediately without saving
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);

                        // If not cancelled then expand the playlist
                        return;
                    } else if (playlistToExpand != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so a cancel intent can call builder.cancel() while
                            // expand runs.
                            builder = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.name);
                            if (builder != null) {
                                builder.title = playlistToExpand.title;
                                builder.autoPlay = playlistToExpand.autoPlay;
                                builder.imageUrl = playlistToExpand.imageUrl;
                                builder.defaultDescriptionUri = playlistToExpand.defaultDescriptionUri;

                                // Every resource-ID extra must be supplied. A missing one defaults
                                // to 0, which is not a valid resource ID, so getStringArray throws
                                // Resources.NotFoundException, and nothing here catches it.
                                String[] filesArray = resources.getStringArray(files);
                                String[] titlesArray = resources.getStringArray(titles);
                                String[] descriptionsArray = resources.getStringArray(descriptions);
                                String[] trackTypesArray = resources.getStringArray(trackTypes);

                                // Expand the playlist
                                expandedPlaylist = builder.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // If cancelled while expanding then don't save
                    if (builder != null && builder.isCancelled()) {
                        // The result is not stored or saved, and currentPlaylist keeps its
                        // previous value.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);

                        // Otherwise report the result of expanding and save it if requested
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify the service that there is a new expanded playlist
                            AudioService.onPlaylistExpanded(playlistToExpand);

                            if (expandedPlaylist != null) {

                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Store the latest playlist
                                currentPlaylist = expandedPlaylist;

                                // Unlike PLAYLIST_LOADED, this broadcast carries no filename.
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }

                            // Save the newly-expanded playlist here
                            if (saveAfterExpanding) {
                                // The save runs after the EXPANDED broadcast, so the status goes
                                // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistId);
                        }
                    }

                } else {
                    // There was no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whichever playlist is current when the intent is handled, not when it was
                // queued.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // The onStartCommand() method handles cancel actions because that method gets called
                // while handling other intents in this service
            }
        }
    }
}
