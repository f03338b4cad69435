/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, each
 * chosen by the action of an incoming Intent. Each job records its progress as a PlaylistStatus,
 * both in a field and in private SharedPreferences, so that other components can poll it through
 * the static isExpanding-style helpers. Results go out as local broadcasts, and the playlist
 * behind a loaded or expanded broadcast is stored in a static field first. A cancel request is
 * handled on the main thread in onStartCommand by flagging the running loader or expander, so it
 * does not have to wait in the worker queue.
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

public class Audio460696_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and read by callers through getCurrentPlaylist; it
     * is set before each loaded or expanded broadcast, and a save job with no playlist argument
     * writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile; it
     * is never cleared, so it lasts for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to SharedPreferences; the broadcast helpers read it to fill
     * the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept as fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can reach the job that is running and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio460696_PlaylistManager() {
        super("Audio460696_PlaylistManager");
    }

    /**
     * Builds a load request for the given file, which a caller passes to startService.
     */
    static Intent loadIntent(Context context, String fileName) {
        final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager.action.LOAD";
        final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
        final String EXTRA_MAX_AGE_MILLISECS =  "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio460696_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this helper is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, so callers can poll before any job has
     * run.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(
                "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String value = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for any string that is not a constant name;
            // putStatus only ever stores status.name(), so values it wrote always parse.
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    /**
     * Returns the playlist only on a fresh, successful load, and null in every other case, with
     * the reason left in status; a cancelled load leaves status unchanged so the caller can report
     * the cancellation itself.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before the load starts, so age is measured against the start of the job
                // and not its end.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    if(maxAgeMillisecs > 0) {
                        // A negative age means the stored timestamp lies after now, and it is
                        // treated as stale too; for example, with maxAge 86,400,000 and a
                        // timestamp 90,000,000 ms before now, the age is over the limit and the
                        // result is STALE with null returned.
                        if(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // The audio service is told about the playlist here, before onHandleIntent
                    // checks for cancellation, so it learns of the load even if the broadcast ends
                    // up being an error.
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if(!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the shared prefix of this service's action and broadcast names, including the
     * trailing dot.
     */
    public static String getPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress the loader is left alone, so destroying the service does not
     * mark a save as cancelled; an expander is cancelled in any state once it is running or
     * pending.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String ACTION_LOAD = "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager.action.LOAD";
            final String ACTION_EXPAND = "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager.action.EXPAND";
            final String ACTION_SAVE = "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager.action.SAVE";
            final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager.action.CANCEL";
            final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
            final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
            final String EXTRA_TITLES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
            final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
            final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
            final String EXTRA_MAX_AGE_MILLISECS =  "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
            final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

            String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day, 24 × 60 × 60000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60000L);
                if(fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A cancel that arrives during the load wins over a good result, so a successful
                // load can still end as CANCELLED_LOADING with an error broadcast.
                if(cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if(playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                } else {
                    // A null result here means NOT_FOUND, STALE or ERROR_LOADING, and status still
                    // holds which one, so the not-loaded broadcast carries the reason.
                    broadcastPlaylistNotLoaded(fileName);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once into a local, so a playlist stored by another job
                // partway through cannot change which playlist is expanded.
                Playlist current = currentPlaylist;
                Playlist playlist = null;
                Resources resources = null;
                String playlistId = null;
                if(current != null) {
                    playlistId = current.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Callers must supply all four array resource ids; with the default 0,
                // getStringArray finds no resource and throws.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean saveAfter = false;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion is only asked for when a file name is given; an empty
                // name always leaves saveAfter false.
                if(!"".equals(fileName)) {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if(current != null) {
                    resources = getResources();
                    if(resources != null) {
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.name = current.name;
                            expander.album = current.album;
                            expander.author = current.author;
                            expander.source = current.source;
                            // The four arrays are passed to the expander side by side, and the
                            // copied name, album, author and source carry the current playlist's
                            // details into the expanded result.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel arriving during expansion is checked first, so a built playlist is
                // dropped when the expander reports cancelled.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service gets the playlist as it was before expansion, while the
                    // broadcast below stores and announces the new one.
                    AudioService.onPlaylistExpanded(current);
                    if(playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    // Saving runs on the same worker thread straight after the expanded broadcast,
                    // so status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if(saveAfter) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently stored in the static field, which may be
                // null; savePlaylist turns that into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if(ACTION_CANCEL.equals(action)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Updates the field and the stored copy together, so polling callers and the broadcast helpers
     * agree on the status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus from another
                // component after this call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty file name, ends as ERROR_SAVING with an error broadcast
     * and no write.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save loader replaces the field, so a later onStartCommand cancel or onDestroy acts
        // on this loader and not on an earlier one.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Stores the playlist in the static field before sending, so a receiver that calls
     * getCurrentPlaylist gets the one named by the id extra.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager.broadcast.PLAYLIST_LOADED";
        final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
        final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent when a load finished without a playlist and without being cancelled; the status extra
     * tells receivers why.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
        final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field set by the last setStatus, so this must be called after the job's final
        // status is set.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Announces a successful save; it is only called once loader.save returns without throwing.
     */
    private void broadcastPlaylistSaved(String fileName) {
        final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager.broadcast.PLAYLIST_SAVED";
        final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for every failure and cancellation; the file name and playlist id extras are added only
     * when they are not null, so receivers must treat both as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        final String BROADCAST_ERROR = "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager.broadcast.ERROR";
        final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";
        final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
        final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is what tells the error cases apart, for example CANCELLED_LOADING,
        // ERROR_EXPANDING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, which is why a
     * cancel can reach a job that is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String ACTION_CANCEL = "com.mivorio.dev717264.app887919.Audio460696.PlaylistManager.action.CANCEL";

        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf only asks the service to stop; the running job finishes its current
                // step, checks its cancelled state and sends its own result.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the stored status rather than a running instance, so the answer reflects the last
     * status written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while a load or expansion has started and not yet reached a final status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or expansion is under way; SAVING is also the status set at the start of a
     * save job, before savePlaylist runs.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
