/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist file if it is young enough, EXPAND builds a larger playlist from the current one plus
 * four string-array resources and can then save it, and SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static query methods can report progress without a service instance.
 * Results go out as local broadcasts, and the loaded or expanded playlist is kept in a static
 * field. A CANCEL intent is caught in onStartCommand on the main thread, before it is queued, and
 * flags the running loader or expander.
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
 * An {@link IntentService} subclass for managing the current playlist.
 */
public class Audio460782_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the last status under the key STATUS; saveStatus writes it and
     * readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev717264.app887919.Audio460782.PlaylistManager";
    /**
     * In-memory copy of the stored status; onDestroy and broadcastError read this copy rather than
     * the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save; volatile because onStartCommand and onDestroy run on the main
     * thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives each service instance, which an IntentService stops once its queue is
     * empty; LOAD and EXPAND replace it on success, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so later LOAD or EXPAND
     * intents handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio460782_PlaylistManager() {
        super("Audio460782_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus(cw);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus(cw);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is included because an EXPAND intent can end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus(cw);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no STATUS key is stored. The stored text goes through valueOf, so it
     * must be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    /**
     * Builds an intent for this service to perform action Load Playlist.
     * 
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio460782_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);

        // Zero days gives a max age of 0 ms, which loadPlaylist treats as no age limit, so intents
        // built here load a file of any age.
        long maxAgeInDays = 0l;
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", (maxAgeInDays * (24l * (60l * (60l * (1000l))))));
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev717264.app887919.Audio460782.PlaylistManager.";
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the file's age.
                long beforeLoad = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Controlla l'eta' del file prima di caricarlo in memoria
                    long fileAgeMillisecs = beforeLoad - loader.timestamp;
                    // Example: a max age of 86,400,000 ms (one day) and a file stamped two hours
                    // before the load gives 7,200,000 ms, which passes. A timestamp later than
                    // beforeLoad gives a negative age, and the file counts as STALE. A max age of
                    // zero or less skips the check.
                    if (maxAgeInMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeInMillisecs)) {
                        playlist = loader.readPlaylist(this);

                        // Updates the playlist status.
                        setStatus(PlaylistStatus.FRESH);

                        // Sets the new Playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Updates the playlist status.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // Updates the playlist status.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    // Returning here is the only way to skip the error status and broadcast below;
                    // any IOException falls through to them.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    private void broadcastPlaylistLoaded(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        // broadcastManager is set in onCreate, so these broadcast helpers must run only after
        // onCreate.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, so callers set the failure status
        // before calling this.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Gets the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While a save is under way, the loader is not marked cancelled and the save is left to
        // finish; an active expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Updates the playlist status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                long maxAgeInDays = 1l;
                // The default of one day (1 × 24 × 60 × 60 × 1000 = 86,400,000 ms) applies only
                // when the intent lacks the extra; buildLoadIntent always sets it, to 0.
                final long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", (maxAgeInDays * (24l * (60l * (60l * (1000l))))));
                // Status is already LOADING at this point, so an empty or missing filename moves
                // it straight to ERROR_LOADING.
                if ("".equals(filename) || null == filename) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Il file e' valido. Tentiamo di leggere la playlist.
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);

                // Controlla se qualcuno ha cancellato l'operazione.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // This check runs after the load, so a cancel overrides whatever status
                    // loadPlaylist set, even when a playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {

                    // La playlist e' stata caricata in memoria.
                    if (loadedPlaylist != null) {
                        // Publishes the playlist that loadPlaylist has already passed to
                        // AudioService.
                        currentPlaylist = loadedPlaylist;
                        broadcastPlaylistLoaded(filename, loadedPlaylist.id);
                    }
                } else {
                    // Passes the status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING), so
                    // receivers can tell why nothing loaded.
                    broadcastPlaylistNotLoaded(filename, status);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Updates the playlist status.
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static playlist, so the rest of the expansion uses one
                // object even if the static field is replaced meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Reads the parameters from the service's intent.
                Playlist expandedPlaylist = null;
                String basePlaylistId = basePlaylist.id;
                // All four ids default to 0, and getStringArray throws Resources.NotFoundException
                // for an id that names no array, so callers must pass all four.
                int filesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String targetFilename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                // Example: a null filename with the flag set gives true here, since
                // "".equals(null) is false; savePlaylist then rejects the null name and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(targetFilename) && intent.getBooleanExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    // Expands the current Playlist.
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = basePlaylist.title;
                            expander.author = basePlaylist.author;
                            expander.description = basePlaylist.description;
                            expander.album = basePlaylist.album;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during the expansion wins over the result: a built
                // playlist is discarded and not published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else {
                    if (expandedPlaylist != null) {

                        // Updates the playlist status.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);

                        if (expandedPlaylist != null) {

                            // Sends a broadcast intent.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after EXPANDED is broadcast; the save then sets SAVING, followed by
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, targetFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Updates the playlist status.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME");
                // savePlaylist sets SAVING again and reports failure itself when no playlist is
                // current.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread when the intent arrives, so the cancel reaches the loader or
            // expander the worker is using now instead of waiting behind it in the queue.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
