/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file into memory,
 * expanding the in-memory playlist from string-array resources (optionally saving the result), and
 * saving it to a file. The loaded playlist is held in a static field, so an expand request only
 * has something to work on after a successful load. Each step records its progress as a
 * PlaylistStatus, both in the volatile status field and in SharedPreferences, where the static
 * isLoading/isSaving/isExpanding helpers read it. Outcomes go out as local broadcasts. Cancel
 * intents are handled in onStartCommand, which sets a flag and cancels the active loader or
 * expander, because queued intents are otherwise handled one at a time.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio460695_PlaylistManager extends IntentService {
    //***************************************************************************
    // Constants
    //***************************************************************************
    private static final String PREFIX = "com.mivorio.dev717264.app887919.Audio460695.PlaylistManager.";
    /**
     * Intent extra keys use this prefix, which lacks the Audio460695 segment that action and
     * broadcast names carry.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev717264.app887919.PlaylistManager.";

    /**
     * Returns only the action and broadcast prefix; extra keys are built from EXTRA_PREFIX
     * instead.
     */
    public static String getPrefix() { return PREFIX; }

    /**
     * Actions
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand; onHandleIntent does nothing for it.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Broadcast messages
     */
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loadPlaylist returns null without cancellation; its EXTRA_STATUS tells STALE,
     * NOT_FOUND, ERROR_LOADING or a still-LOADING state apart.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Intent extras
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of 0 turns off the age check in loadPlaylist; when the extra is absent
     * onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * These extras hold resource ids of string arrays; an absent extra yields 0, which is passed
     * to getStringArray as it is.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS" ;

    /**
     * Same preferences file for writes in saveStatus and reads in readStatus, so other components
     * can see the status without binding to the service.
     */
    static final String PREFERENCES_NAME = "com.mivorio.dev717264.app887919.Audio460695.PlaylistManager";
    static final String PREFERENCE_STATUS = "STATUS";

    //***************************************************************************
    // Member variables
    //***************************************************************************

    // Load / save state indicator
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist I/O classes available for cancellation
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work running
     * on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Playlist currently held in memory
    private static Playlist currentPlaylist;

    // flag that is set when onStartCommand indicates the service is being cancelled
    private volatile boolean cancelled;

    // Sends local broadcasts
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    //***************************************************************************
    // Static methods
    //***************************************************************************
    public Audio460695_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio460695_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist stored in the given file, whatever its age.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        // A max age of 0 skips the staleness test in loadPlaylist, so a file of any age loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460695_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
     * if the stored string isn't a PlaylistStatus constant name; saveStatus only writes name()
     * values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            String statusValue = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    /**
     * Static, so the playlist outlives a single service instance and is read here by other code as
     * well as by the worker thread.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlistIn) { currentPlaylist = playlistIn; }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading and also, in isSaving, as saving, because an expand request may
     * end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //***************************************************************************
    // Overrides
    //***************************************************************************
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so broadcasts depend on onCreate having run
        // first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any loading or expanding that is still in progress
        if (status != PlaylistStatus.SAVING && playlistIo != null) {
            if (playlistIo.isPending() || playlistIo.isRunning())
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            // Load path: LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING,
            // then one broadcast reports the result.
            if (ACTION_LOAD.equals(action)) {
                // Indicate that the service is loading a playlist into memory
                setStatus(PlaylistStatus.LOADING);

                // get the filename to load from
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // the time, expressed in millisecs, that the cached file is valid (one day by default)
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Without a filename nothing is read; the error broadcast carries no filename
                // extra when fileName is null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;     // can't go any further without a filename
                }

                // Load playlist
                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (playlistIo != null && playlistIo.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Send a broadcast message, so if there is a local receiver, it knows
                        // the current document is finished loading
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success; a failed or stale load
                        // leaves the previous playlist in memory.
                        currentPlaylist = playlist;
                        // add the loaded file name to the intent
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Status here comes from loadPlaylist, for example STALE when the file is
                    // older than maxAge.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // add the file name and status to the intent
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Indicate that the service is expanding a playlist into multiple lists for
                // distributing to the media players
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion starts from whatever playlist is in memory; with none the request ends
                // in ERROR_EXPANDING with no ids in the broadcast.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: fileName "" gives false whatever the flag; a null fileName with the
                    // flag true gives true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag set by onStartCommand is checked before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        // Expand playlist
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create playlist expander
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                            if (expander != null) {
                                // Extract info from the resource arrays
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Configure playlist expander common properties to match the old playlist
                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.description = oldPlaylist.description;
                                expander.link = oldPlaylist.link;

                                // create the new playlist
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a built playlist, which is then dropped
                    // without replacing currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the service that the playlist was expanded
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (playlist != null) {
                            // Send a broadcast message, so if there is a local receiver, it knows
                            // the current document is finished expanding
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            // add the playlist id to the intent
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker call, so status moves on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Indicate that the service is saving a playlist
                setStatus(PlaylistStatus.SAVING);

                // Saves the in-memory playlist; a null playlist or missing filename gives
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs before the intent is queued, so a cancel takes effect while an
            // earlier intent is still being handled. cancelled stays set for the rest of this
            // service instance's life.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }
        // The superclass queues every intent, including cancel, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    //***************************************************************************
    // Services
    //***************************************************************************
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // A new loader per load, stored in the field so it can be cancelled from the main thread.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // Time is taken before loading, so the time spent loading does not count toward
                // the file's age.
                long timeNow = System.currentTimeMillis();
                playlistIo.load(this, fileName);

                if (!(playlistIo.isCancelled() || playlistIo.hasFailed())) {
                    long timeStamp = playlistIo.timestamp;
                    long timePassed = timeNow - timeStamp;
                    // Example: maxAge 86400000 and a timestamp two days old give timePassed
                    // 172800000, above maxAge, so the result is STALE and null. A timestamp in the
                    // future makes timePassed negative and is also stale.
                    if (maxAge > 0 && (timePassed < 0 || timePassed > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is only read after the file has passed the age check.
                    playlist = playlistIo.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in playlistIo, which is why onDestroy leaves playlistIo
            // alone while the status is SAVING.
            playlistIo = new Playlist.PlaylistLoader(playlist);

            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException fnf) {
                fnf.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field and the stored preference are updated together, so in-process checks and
     * readStatus agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFERENCE_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sent only after the save returned without an IOException.
     */
    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // add the saved file name to the intent
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports the current status field, so each caller sets the status before calling; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // add the status to the intent
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
