/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is written to a private
 * SharedPreferences file, so the static isLoading, isExpanding and isSaving checks can read it
 * from any component. The static currentPlaylist carries data between requests: a load or
 * setCurrentPlaylist fills it, and expand and save then work on it. A cancel request is caught in
 * onStartCommand on the main thread. It sets volatile flags and cancels the active loader or
 * expander while the worker may still be busy.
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

//==========================================================
public class Audio460787_PlaylistManager extends IntentService {

    protected static final String kPackage = "com.mivorio.dev717264.app887919.Audio460787";

    /**
     * In-memory copy of the last status passed to setStatus. It is volatile because the worker
     * thread writes it while onDestroy reads it on the main thread; broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load or save replaces this loader, and each expand replaces the expander. They are kept
     * in fields so that onStartCommand and onDestroy can cancel whichever one is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String kClassName = Audio460787_PlaylistManager.class.getSimpleName();

    private static final String kActionPrefix = kPackage + ".PlaylistManager.";

    // extras and the preferences file do not use the action prefix
    private static final String kExtraPrefix = "com.mivorio.dev717264.app887919.PlaylistManager.";
    private static final String kPrefsName = kPackage + ".PlaylistManager";

    /**
     * Default maximum age, 24 hours, used by a load intent that carries no max-age extra.
     */
    private static final long DAY_MILLISECS = 86400000L;

    protected static final String kActionCancel = kActionPrefix + "action.CANCEL";
    protected static final String kActionLoad = kActionPrefix + "action.LOAD";
    protected static final String kActionSave = kActionPrefix + "action.SAVE";
    protected static final String kActionExpand = kActionPrefix + "action.EXPAND";

    protected static final String kBroadcastError = kActionPrefix + "broadcast.ERROR";
    protected static final String kBroadcastLoaded = kActionPrefix + "broadcast.PLAYLIST_LOADED";
    protected static final String kBroadcastNotLoaded = kActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String kBroadcastExpanded = kActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    protected static final String kBroadcastSaved = kActionPrefix + "broadcast.PLAYLIST_SAVED";

    /**
     * Preference key that holds the status enum's name; setStatus writes it and readStatus parses
     * it back.
     */
    private static final String kStatus = "STATUS";

    protected static final String kExtraPlaylistId = kExtraPrefix + "extra.PLAYLIST_ID";
    protected static final String kExtraFileName = kExtraPrefix + "extra.FILENAME";
    protected static final String kExtraMaxAgeMillisecs = kExtraPrefix + "extra.MAX_AGE_MILLISECS";
    protected static final String kExtraSaveAfterExpanding = kExtraPrefix + "extra.SAVE_AFTER_EXPANDING";
    protected static final String kExtraFilesResId = kExtraPrefix + "extra.FILES_RES_ID";
    protected static final String kExtraTitlesResId = kExtraPrefix + "extra.TITLES_RES_ID";
    protected static final String kExtraDescriptionsResId = kExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
    protected static final String kExtraTrackTypesResId = kExtraPrefix + "extra.TRACK_TYPES_RES_ID";
    protected static final String kExtraStatus = kExtraPrefix + "extra.STATUS";

    /**
     * Only a cancel intent sets this, and only to true. The load and expand branches check it
     * after their work, or before it for expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcaster;

    /**
     * Static, so a playlist loaded by one service instance is still there for a later expand or
     * save request after the service has stopped and been recreated.
     */
    private static Playlist currentPlaylist;

    //==========================================================
    public Audio460787_PlaylistManager() {
        super(kClassName);
    }

    //==========================================================
    static Intent createLoadIntent(Context context, String fileName){
        Intent intent = new Intent(kActionLoad);
        intent.setClass(context, Audio460787_PlaylistManager.class);
        intent.putExtra(kExtraFileName, fileName);
        intent.putExtra(kExtraMaxAgeMillisecs, 0L);

        return intent;
    }

    //==========================================================
    private Playlist loadPlaylist(String fileName, long loadIfLastFetchedMoreThanMillisecsAgo){
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null){

            try {
                // The current time is taken before load runs, so the time spent loading does not
                // add to the computed age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()){
                    long ageMillisecsSinceLastFetch = now - loader.timestamp;
                    // A timestamp later than now gives a negative age, and that is also treated as
                    // stale. A max age of 0 or less skips the test entirely.
                    if (loadIfLastFetchedMoreThanMillisecsAgo > 0 &&
                            (ageMillisecsSinceLastFetch < 0
                                    || ageMillisecsSinceLastFetch > loadIfLastFetchedMoreThanMillisecsAgo)
                            ){
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here. The broadcast and the currentPlaylist
                        // update happen afterwards, in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException exception){
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception){
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    //==========================================================
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.
                getSharedPreferences(Audio460787_PlaylistManager.kPrefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(kStatus)){
            status = PlaylistStatus.valueOf(
                    prefs.getString(kStatus, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    //==========================================================
    public static String getActionPrefix()
    {
        return kActionPrefix;
    }

    //==========================================================
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    //==========================================================
    private void savePlaylist(Playlist playlist, String fileName){
        if (playlist != null && fileName != null && "".equals(fileName) == false){
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null){
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                }
                catch (IOException exception){
                    exception.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    //==========================================================
    private void setStatus(PlaylistStatus status){
        this.status = status;
        writeStatusPref(kStatus, status);
    }

    //==========================================================
    private void broadcastSaved(String fileName){
        Intent localIntent = new Intent();
        localIntent.setAction(kBroadcastSaved);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(kExtraFileName, fileName);
        localBroadcaster.sendBroadcast(localIntent);
    }

    //==========================================================
    private void writeStatusPref(String key, PlaylistStatus value){
        SharedPreferences prefs =
                getSharedPreferences(Audio460787_PlaylistManager.kPrefsName, Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    //==========================================================
    private void broadcastError(String fileName, String playlistId){
        Intent localIntent = new Intent();
        localIntent.setAction(kBroadcastError);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(kExtraStatus, status.name());
        if (fileName != null){
            localIntent.putExtra(kExtraFileName, fileName);
        }
        if (playlistId != null){
            localIntent.putExtra(kExtraPlaylistId, playlistId);
        }
        localBroadcaster.sendBroadcast(localIntent);
    }


    //==========================================================
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //==========================================================
    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    //==========================================================
    static boolean isLoading(ContextWrapper contextWrapper){
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING
                || readStatus == PlaylistStatus.EXPANDING;
    }

    //==========================================================
    static boolean isSaving(ContextWrapper contextWrapper){
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING
                || readStatus == PlaylistStatus.EXPANDING;
    }

    //==========================================================
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses localBroadcaster, and onCreate runs before any intent
        // reaches onStartCommand or onHandleIntent.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    //==========================================================
    @Override
    public void onDestroy() {

        // While SAVING, the loader is left alone so the write can finish. Otherwise a pending or
        // running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null){
                if (loader.isPending() || loader.isRunning()){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null){
            if (expander.isPending() || expander.isRunning()){
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    //==========================================================
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, once per queued intent, in arrival order.
        if (intent != null){

            final String action = intent.getAction();

            if (kActionLoad.equals(action)){
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(kExtraFileName);
                long loadIfLastFetchedMoreThanMillisecsAgo = DAY_MILLISECS;
                // The extra overrides the one-day default. createLoadIntent always supplies 0.
                loadIfLastFetchedMoreThanMillisecsAgo =
                        intent.getLongExtra(kExtraMaxAgeMillisecs, loadIfLastFetchedMoreThanMillisecsAgo);
                if (fileName == null || "".equals(fileName)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    // This result is read only after the cancellation check below. A loader
                    // cancelled mid-load returns null with status still LOADING, and that case
                    // must be reported as CANCELLED_LOADING rather than as not loaded.
                    Playlist playlist = loadPlaylist(fileName,
                            loadIfLastFetchedMoreThanMillisecsAgo);
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null){
                        if (playlist != null){
                            Intent localIntent = new Intent();
                            localIntent.setAction(kBroadcastLoaded);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so a receiver that
                            // calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(kExtraFileName, fileName);
                            localIntent.putExtra(kExtraPlaylistId, playlist.id);
                            localBroadcaster.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE or NOT_FOUND.
                        Intent localIntent = new Intent();
                        localIntent.setAction(kBroadcastNotLoaded);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(kExtraStatus, status.name());
                        localIntent.putExtra(kExtraFileName, fileName);
                        localBroadcaster.sendBroadcast(localIntent);
                    }
                }
            }

            else if (kActionExpand.equals(action)){
                // Expansion works on currentPlaylist. If no load or setCurrentPlaylist has filled
                // it, the else branch at the end reports ERROR_EXPANDING with no ids.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist != null){
                    String playlistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(kExtraFilesResId, 0);
                    int titlesResId = intent.getIntExtra(kExtraTitlesResId, 0);
                    int descriptionsResId = intent.getIntExtra(kExtraDescriptionsResId, 0);
                    int trackTypesResId = intent.getIntExtra(kExtraTrackTypesResId, 0);
                    String fileName = intent.getStringExtra(kExtraFileName);

                    boolean saveAfterExpanding = false;
                    // Only an empty file name turns saving off. A null name still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(fileName) == false) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(kExtraSaveAfterExpanding, saveAfterExpanding);
                    }

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before the expansion starts skips the work and reports
                    // the original playlist's id.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {

                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // The constructor takes the id and name; the other metadata is
                                // copied onto the expander just below.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.author = playlist.author;
                                    expander.genre = playlist.genre;
                                    expander.album = playlist.album;
                                    expander.imageUrl = playlist.imageUrl;
                                    // The four string arrays are passed together to expand, and
                                    // build produces the new playlist that will replace
                                    // currentPlaylist.
                                    expandedPlaylist =
                                            expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked again here because a cancel can arrive while expand
                    // is running. In that case any built playlist is discarded.
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null){
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (expandedPlaylist != null){
                                Intent localIntent = new Intent();
                                localIntent.setAction(kBroadcastExpanded);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with loading, currentPlaylist is replaced before the
                                // broadcast goes out.
                                currentPlaylist = expandedPlaylist;
                                localIntent.putExtra(kExtraPlaylistId, expandedPlaylist.id);
                                localBroadcaster.sendBroadcast(localIntent);
                            }
                            // The save runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error broadcast.
                            if (saveAfterExpanding){
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (kActionSave.equals(action)) {
                // SAVING is set here, and savePlaylist sets it again only when its inputs pass. A
                // null currentPlaylist goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(kExtraFileName));
            }

            else if (kActionCancel.equals(action)) {
                // handled in onStartCommand
            }

        }
    }

    //==========================================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so a cancel takes effect
        // even while the worker is busy. The cancel intent is still queued, and onHandleIntent
        // ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (kActionCancel.equals(action)) {
                cancelled = true;
                if (loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                // Asks the service to stop. onDestroy then cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
