/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every status change is written to
 * SharedPreferences as well as to a field, so other components can query progress through the
 * static helpers without binding to the service. The static lastPlaylist carries the most recent
 * loaded or expanded playlist between requests, so EXPAND and SAVE only work after a load or
 * setLastPlaylist has filled it. Cancellation arrives through onStartCommand on the main thread
 * and sets volatile flags that the worker checks after loading or expanding.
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

public class Audio460750_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the action names and broadcast names, and reused unchanged as the
	 * SharedPreferences file name.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev717264.app887919.Audio460750.PlaylistManager";

    public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    /**
     * EXTRA_FILENAME is read by the LOAD, EXPAND and SAVE actions and is copied onto the loaded,
     * saved and error broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These four extras hold string-array resource ids that only the expand action reads; a
     * missing one reads back as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID ="com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID ="com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID ="com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds PlaylistStatus.name() on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_NAME = PACKAGE_NAME +".broadcast.";
    public static final String PLAYLIST_LOADED = BROADCAST_NAME+"PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED = BROADCAST_NAME+"PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_NAME+"PLAYLIST_EXPANDED";
    public static final String ERROR = BROADCAST_NAME+"ERROR";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_NAME+"PLAYLIST_NOT_LOADED";

    private static final String PREFS_NAME = PACKAGE_NAME;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives a single intent and a single service instance within the process;
     * load, expand and setLastPlaylist write it, while expand and save read it.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker; nothing here resets it, so later intents handled by this instance also see it
     * set.
     */
    private volatile boolean cancelled;
    private volatile com.mivorio.dev717264.app887919.Playlist.PlaylistLoader loader;
    private volatile com.mivorio.dev717264.app887919.Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    // Used to load a Playlist.
    // maxAgeMillis of 0 means any age is OK.
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio460750_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * young enough, e.g. maxAgeMillis 3600000 with a timestamp two hours old gives age 7200000, so
     * status becomes STALE and null is returned. When the loader reports cancelled without
     * failing, status is left as it was.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)  {
        loader = new com.mivorio.dev717264.app887919.Playlist.PlaylistLoader();
        if (loader == null) return null;
        Playlist playlist = null;
        try {
            // Time is sampled before the load, so time spent reading does not count toward the
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // && binds tighter than ||, so any age passes when maxAgeMillis <= 0; otherwise a
                // timestamp in the future (negative age) is rejected like an old one.
                if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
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
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context even when no service instance
     * exists; UNKNOWN when nothing has been stored yet. A stored string that is not a constant
     * name makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Adds the trailing dot so callers can append names directly.
     */
    public static String getPackagePrefix() {
        return PACKAGE_NAME + ".";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE acts on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and goes straight to
     * ERROR_SAVING; success returns early, so the error path only runs on bad input or an
     * IOException. playlistId stays null, so this error broadcast never carries an id.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        String playlistId = null;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new com.mivorio.dev717264.app887919.Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, playlistId);
    }

    /**
     * The field is set before the preference so broadcastError, which reads the field, reports the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio460750_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so readStatus sees the value once this returns.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last value written even after
     * the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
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

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio460750_PlaylistManager() {
		super("Audio460750_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Cancels by setting the loader state directly rather than through a method.
                    loader.state = com.mivorio.dev717264.app887919.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only to intents built without the extra;
                // createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Checked after the load returns, so a cancellation replaces even a successful
                    // result; a cancelled expander left from an earlier expand in this instance
                    // also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is updated before the broadcast so receivers that call
                            // getLastPlaylist see the new playlist.
                            lastPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set in loadPlaylist, such as NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist newPlaylist = null;
                Resources resources = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // An empty file name turns saving off whatever the flag says; a null name leaves
                // the flag in effect and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(fileName)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null && (resources = getResources()) != null) {
                    expander = new com.mivorio.dev717264.app887919.Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String [] files = resources.getStringArray(filesResId);
                        String [] titles = resources.getStringArray(titlesResId);
                        String [] descriptions = resources.getStringArray(descriptionsResId);
                        String [] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander starts from the current playlist's lists before expand
                        // receives the resource arrays; the built result becomes newPlaylist.
                        expander.files = playlist.files;
                        expander.titles = playlist.titles;
                        expander.descriptions = playlist.descriptions;
                        expander.trackTypes = playlist.trackTypes;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancellation wins over a built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (newPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing lastPlaylist here means the save below, and any later SAVE
                        // intent, writes the expanded playlist.
                        lastPlaylist = newPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // Runs after the EXPANDED broadcast, so listeners then get a second broadcast,
                    // PLAYLIST_SAVED or ERROR, and the status moves on to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, but only when its input is valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = com.mivorio.dev717264.app887919.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
