/*
 * Keeps one working audio cache map, whose items are keyed by source URI, and hands downloading,
 * saving, loading and out-of-band updates to separate services. Requests arrive through the public
 * methods or through onStartCommand actions. Downloads go to FileDownloader, saves to
 * AudioCacheSaver, loads and merges to AudioCacheLoader, and results for a cache file that is not
 * active go to AudioCacheUpdater. Each worker answers with a local broadcast, which an inner
 * receiver turns into map updates, pending-set and counter changes, and a re-broadcast under an
 * AudioCache action. The static registry is where maps are left before a save and read back after
 * a load, because those intents carry only the file name. savingFile and loadingFile drop repeated
 * requests, and lastChangeTime against lastSaveTime decides whether a save is due.
 */
package com.mivorio.dev717264.app887919;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev717264.app887919.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used as a started and bound service. Callers reach the public methods through the binder
 * returned by onBind, or send action intents to onStartCommand.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * Process-wide registry of cache maps keyed by cache file name, created on the first
     * registration. A ConcurrentHashMap rejects null keys and values, so registerCache filters
     * both before touching it.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache file that cacheMap belongs to. Empty means no file has been chosen yet,
     * and switchCache then merges the existing items into the first file selected.
     */
    private String currentFile = "";
    /**
     * Name of a file to load once the save in flight finishes. It is cleared when loadCache starts
     * that file and after each save outcome.
     */
    private String queuedFile = "";
    /**
     * Name of the file whose save is in flight, compared by startSaving to drop repeated requests.
     * It is null until onCreate sets it to empty, and the saver receiver clears it on any outcome.
     */
    private String savingFile;
    /**
     * Name of the file whose plain load is in flight, used by loadCache to ignore repeats. The
     * loader receiver clears it when that load succeeds, fails or is cancelled.
     */
    private String loadingFile;
    /**
     * Stamped by mapListener on every status change and after each load or merge. A value newer
     * than lastSaveTime marks the map as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of downloads counted into the foreground notification and not yet settled. Each
     * settlement decrements it and clamps it at zero; at zero the service saves if the map changed
     * and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. The set is created on first use and reset to null whenever
     * it empties, so null also means no pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate. Every broadcast here goes through it, so senders and receivers must live in
     * the same process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update edits the single download notification
     * instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The four receivers are registered in onCreate and unregistered in onDestroy. The null checks
     * around each one keep it to a single registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receives every status change after the STATUS_CHANGE broadcast, but only when it is
     * non-null.
     */
    private PlaylistLoader.StatusListener listener;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each call counts one more active download. startForeground always uses the same id, so
     * concurrent downloads share one notification rather than stacking several.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for that name, and any other
     * map replaces it.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();

            if (caches != null) {
                if (cacheMap != null)
                    caches.put(fileName, cacheMap);
                else
                    caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name is unknown.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null)
            return caches.get(fileName);

        return null;
    }

    /**
     * Saves a boolean under "notfound_" plus the file name in private preferences. apply() writes
     * in the background, and isNotFound reads the flag back so mergeAndDelete skips that name
     * later.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for null or empty names and for names that were never flagged.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * For example, a change at 1000 ms and a save at 900 ms gives true; a later save at 1200 ms
     * gives false. Both fields start at 0, so a fresh service reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Used when switching away from a named file: the working map is published under the old name
     * and a save of it starts, before applyCache replaces cacheMap.
     */
    private void saveCurrent() {
        registerCache(currentFile, cacheMap);
        saveCache(currentFile);
    }

    /**
     * Starts a save of the working map only when a change is newer than the last completed save.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Needs a non-empty name, a map, and a name that is not already being saved. The map is
     * registered before the saver starts because the intent carries only the file name.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later, and
     * startService on earlier versions.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile)) {
            Intent saverIntent =  new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            saverIntent.putExtra("com.mivorio.dev717264.app887919.extra.FILENAME", fileName);

            // Set before the saver starts, so any repeat for the same name is dropped until the
            // saver receiver clears it.
            savingFile = fileName;

            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts a plain load, that is one without the merge flag, unless the same file is already
     * loading. The LOADED broadcast is handled by AudioCacheLoaderReceiver, which applies the map
     * only if the file is still current.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent loaderIntent =  new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.FILENAME", fileName);

            loadingFile = fileName;

            startService(loaderIntent);
            // The queued request is now in flight, so the queue entry is cleared.
            if (fileName.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * If the registry has no map for the name, a fresh empty map becomes the working map, is
     * registered, and a load from storage begins; once LOADED arrives the receiver calls back here
     * with mergeOld true. If a map is registered, it gets this service's listeners, optionally
     * takes in the previous map's items, and becomes the working map. In either case currentFile
     * is set to the new name.
     */
    private void applyCache(String fileName, boolean mergeOld) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            // The constructor takes only the delete listener, so the status listener is attached
            // on the next line.
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = mapListener;
            registerCache(fileName, cacheMap);
            loadCache(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = mapListener;
            // The identity check keeps a map from being merged into itself.
            if (mergeOld && cacheMap != null && newCache != cacheMap)
                newCache.mergeFrom(cacheMap);

            cacheMap = newCache;
        }

        currentFile = fileName;
    }

    /**
     * fileName must be non-null. Selecting the current file does nothing; otherwise a previously
     * named file is saved first. Items merge only when no file was named before. For example, with
     * currentFile "" and switch to "x", mergeOld is true; with currentFile "a" and switch to "x",
     * "a" is saved and mergeOld is false.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile))
                    return;
                else if (currentFile != null && currentFile.length() > 0)
                    saveCurrent();
            }

            applyCache(fileName, currentFile == null || currentFile.length() <= 0);
        }
    }

    /**
     * Asks the loader to read another cache file so that AudioCacheLoaderReceiver can fold it into
     * the working map and delete it. Names flagged as not found and the current file are skipped.
     * loadingFile is not touched, so this never blocks, and is never blocked by, a plain load.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFile)) {
            Intent loaderIntent =  new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.FILENAME", fileName);
            loaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.MERGE_AND_DELETE", true);

            startService(loaderIntent);
        }
    }

    /**
     * The item setters below forward to the working map and do nothing while there is none, as
     * after onDestroy.
     */
    public final void setItemStatus(String fileName, CacheState state) {
        if (cacheMap != null)
            cacheMap.setItemStatus(fileName, state);
    }

    public final void setItemStatusAt(String fileName, int index, CacheState state) {
        if (cacheMap != null)
            cacheMap.setItemStatusAt(fileName, index, state);
    }

    public final void setItemSize(String fileName, int size) {
        if (cacheMap != null)
            cacheMap.setItemSize(fileName, size);
    }

    public final void setItemDownloaded(String fileName, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setItemDownloaded(fileName, downloaded);
    }

    /**
     * Saves the working map under the given name, which onStartCommand may pass even when it
     * differs from currentFile.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Returns false for null names and when no download is pending.
     */
    final boolean isPendingDownload(String fileName) {
        return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
    }

    /**
     * A set ignores duplicates, so download() and the DOWNLOADING broadcast can both add the same
     * URI.
     */
    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fileName);
    }

    /**
     * Same as download without overwrite, autoplay or a callback intent.
     */
    public final boolean queueDownload(String fileName) {
        return download(fileName, false, false, null);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later.
     * setOnlyAlertOnce and setOngoing keep the repeated progress updates quiet and undismissable.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a new download was
     * sent. Returns false when there is no map, the name is null or empty, or
     * CacheSettings.isEnabled() is false. overwrite only skips the cached-file shortcut. The
     * result reaches FileDownloaderReceiver as broadcasts tagged with the cache file that was
     * current at this moment.
     */
    public final boolean download(String fileName, boolean overwrite, boolean playWhenReady, PendingIntent autoplayIntent) {
        if (isPendingDownload(fileName))
            return true;

        if (cacheMap != null) {
            if (fileName != null && fileName.length() > 0) {
                // Shortcut: if the item is marked ready and its file still exists, the item is
                // marked READY and ALREADY_IN_CACHE is broadcast without downloading. If the file
                // has gone, a fresh download follows.
                if (!overwrite && cacheMap.isReady(fileName)) {
                    String cached_path = cacheMap.getItemPath(fileName);
                    File cached_file = new File(cached_path);
                    if (cached_file.exists()) {
                        cacheMap.setItemStatus(fileName, CacheState.READY);
                        broadcastAlreadyCached(fileName, cached_path);
                        return true;
                    }
                }

                if (CacheSettings.isEnabled()) {
                    // Setting QUEUED fires mapListener, which stamps lastChangeTime, so the new
                    // item is later treated as an unsaved change.
                    cacheMap.setItemStatus(fileName, CacheState.QUEUED);
                    File cacheDir = new File(cacheMap.getDirectory());
                    // The result of mkdirs is ignored; it also returns false when the directory
                    // already exists.
                    cacheDir.mkdirs();

                    // A new target path is stored in the map before the intent reads it back
                    // through getItemPath.
                    String path = cacheMap.createItemPath(fileName);
                    cacheMap.setItemPath(fileName, path);

                    Intent downloaderIntent =  new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", fileName);
                    downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.TO_PATH", cacheMap.getItemPath(fileName));
                    downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", playWhenReady);
                    // Carries the cache file that was active when the download started; the
                    // receiver compares it with currentFile to route the result.
                    downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader is always told not to overwrite, whatever the overwrite
                    // argument was.
                    downloaderIntent.putExtra("com.mivorio.dev717264.app887919.extra.OVERWRITE", false);
                    ArrayList<String> error_types = new ArrayList<>();
                    error_types.add("text/html");
                    // text/html is handed to the downloader as the one unacceptable MIME type.
                    downloaderIntent.putStringArrayListExtra("com.mivorio.dev717264.app887919.extra.UNACCEPTABLE_MIME_TYPES", error_types);

                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // The service enters the foreground and counts the download before the
                    // downloader starts.
                    startForegroundNotification(notification);

                    startService(downloaderIntent);

                    addPendingDownload(fileName);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A cancel is sent only for items in QUEUED or DOWNLOADING. The downloader's CANCELLED
     * broadcast then marks the item and settles the counter in FileDownloaderReceiver.
     */
    public final void cancelDownload(String fileName) {
        if (cacheMap != null) {
            if (fileName != null && fileName.length() > 0) {
                CacheState state = cacheMap.getItemStatus(fileName);
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev717264.app887919.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", fileName);
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev717264.app887919.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true for any item marked ready, even if its path is empty and nothing is deleted;
     * returns false otherwise. An existing file is deleted asynchronously and reported by
     * broadcast. A file that is already missing is simply marked not downloaded, with no
     * broadcast.
     */
    public final boolean deleteCache(String fileName) {
        if (cacheMap != null) {
            if (fileName != null && fileName.length() > 0) {
                if (CacheSettings.isEnabled()) {
                    if (cacheMap.isReady(fileName)) {
                        final String path = cacheMap.getItemPath(fileName);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                final String key = fileName;
                                final AudioCacheMap map = cacheMap;
                                // The callback updates the map that was current when the delete
                                // started, even if the working map has changed since.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (success) {
                                            map.setItemDownloaded(key, false);
                                            // A deleted item goes back to READY with its
                                            // downloaded flag cleared, not removed from the map.
                                            map.setItemStatus(key, CacheState.READY);
                                            broadcastDeleted(key, path);
                                        } else
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                });
                                task.execute(path);
                            } else {
                                cacheMap.setItemDownloaded(fileName, false);
                                cacheMap.setItemStatus(fileName, CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no working map; the getters below
     * return false or an empty string in that case.
     */
    public final CacheItem getCacheItem(String fileName) {
        if (cacheMap != null)
            return cacheMap.getItem(fileName);
        return CacheItem.empty();
    }

    public final boolean hasCacheItem(String fileName) {
        if (cacheMap != null)
            return cacheMap.hasItem(fileName);
        return false;
    }

    public final boolean isCacheReady(String fileName) {
        if (cacheMap != null)
            return cacheMap.isReady(fileName);
        return false;
    }

    public final String getCachePath() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    public final String getItemPath(String fileName) {
        if (cacheMap != null)
            return cacheMap.getItemPath(fileName);
        return "";
    }

    public final String getItemFile(String fileName) {
        if (cacheMap != null)
            return cacheMap.getItemFile(fileName);
        return "";
    }

    /**
     * The broadcast helpers below all add CATEGORY_DEFAULT, which every receiver filter in this
     * class also requires.
     */
    private void broadcastAlreadyCached(String fileName, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", fileName);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.TO_PATH", cachePath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileName, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", fileName);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.TO_PATH", cachePath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileName, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", fileName);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.TO_PATH", cachePath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.FILE", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev717264.app887919.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev717264.app887919.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Given to every map this service creates or adopts. It turns deletions the map reports into
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Java runs field initializers in declaration order, so deleteListener is already set here.
     * mapListener is not yet set, which is why onCreate attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Every status change stamps lastChangeTime, which marks the map unsaved. It then broadcasts
     * STATUS_CHANGE with the enum name and forwards the change to listener.
     */
    private PlaylistLoader.StatusListener mapListener = new PlaylistLoader.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev717264.app887919.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev717264.app887919.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.FILE", fileName);

            broadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Sets up the broadcast manager, the notification channel, the working map's listener and the
     * four receivers before any command or bind is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on, and notifications posted on "audio_cache"
        // need it there. Low importance, no lights, no vibration and secret lockscreen visibility
        // keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced, so listeners are never attached to
        // EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

        cacheMap.statusListener = mapListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev717264.app887919.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev717264.app887919.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev717264.app887919.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev717264.app887919.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev717264.app887919.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev717264.app887919.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev717264.app887919.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev717264.app887919.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFile becomes empty rather than null, so the equals checks in the receivers
                // and in startSaving compare against a value.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev717264.app887919.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev717264.app887919.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev717264.app887919.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are removed first so no worker broadcast arrives mid-teardown. Clearing savingFile
     * means the final save is not dropped as a repeat, though its outcome is no longer received.
     * The map stays in the registry via startSaving, so clearing cacheMap does not lose it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        // The listeners are detached because the map can outlive this service in the static
        // registry.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Expects a non-null intent with an action, because the action is compared by calling equals
     * on it. START_NOT_STICKY means Android does not recreate the service after killing it.
     * Unknown actions, START and SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int startMode = START_NOT_STICKY;

        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev717264.app887919.AudioCache.action.START")) {
            // starting the service is all that is needed
        } else if (action.equals("com.mivorio.dev717264.app887919.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FILENAME");
            // An empty name falls back to currentFile. If both are empty, startSaving ignores the
            // request.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev717264.app887919.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save runs only if a change is newer than the last
            // save; without it, the save always runs.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("com.mivorio.dev717264.app887919.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FILENAME");
            // Same fallback to currentFile as for saves; loadCache ignores an empty result.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;

            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev717264.app887919.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev717264.app887919.extra.OVERWRITE", false);
            boolean playWhenReady = intent.getBooleanExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT");

            // The boolean result of download is ignored for intent requests.
            download(fromUri, overwrite ,playWhenReady, autoplayIntent);
        } else if (action.equals("com.mivorio.dev717264.app887919.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FROM_URI");

            deleteCache(fromUri);
        }

        return startMode;
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the working map when it was
     * started for the current cache file or the map already has the URI. Each download is settled
     * once: the URI leaves the pending set and activeDownloads drops by one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.AUDIO_CACHE_FILENAME");
            boolean autoplay = false;

            // true when the download was started for the cache that is currently active
            boolean isCurrent = (cacheFileName != null && cacheFileName.equals(currentFile));

            // DOWNLOADING marks the item and adds it to the pending set again, which also covers
            // downloads not started through download(). It is then re-broadcast under the
            // AudioCache action.
            if ("com.mivorio.dev717264.app887919.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.TO_PATH");

                        cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADING);

                        addPendingDownload(fromUri);

                        Intent newIntent = new Intent();
                        newIntent.setAction("com.mivorio.dev717264.app887919.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", fromUri);
                        newIntent.putExtra("com.mivorio.dev717264.app887919.extra.TO_PATH", toPath);

                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }

            if ("com.mivorio.dev717264.app887919.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    autoplay = intent.getBooleanExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);

                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.TO_PATH");

                        // The downloaded flag is set before the status change, so status listeners
                        // see it already set.
                        cacheMap.setItemDownloaded(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADED);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // Launches the caller's autoplay target once the file is in
                                    // place; a cancelled target is ignored.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // the autoplay target is no longer available
                                }
                            }
                        }

                        // Read before the URI leaves the set, since removal would make
                        // isPendingDownload false.
                        boolean pending = isCurrent || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads this service counted are settled. When the last one ends,
                        // the map is saved if changed and stopForeground(true) removes the
                        // notification.
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // downloads for another cache file are recorded in that file
                    if (!isCurrent) {
                        // This runs even when the working map also took the result. For example,
                        // with cacheFileName "b", currentFile "a" and the map holding the URI,
                        // both the map and file "b" get updated. Because the URI has already left
                        // the pending set, the updater's SAVED broadcast does not settle it a
                        // second time.
                        String toPath = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.TO_PATH");

                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent =  new Intent("com.mivorio.dev717264.app887919.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras, such as AUTOPLAY and
                            // AUTOPLAY_INTENT, are copied so they travel with the update request.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.mivorio.dev717264.app887919.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev717264.app887919.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        // Missing byte counts default to 0.
                        long bytesDownloaded = intent.getLongExtra("com.mivorio.dev717264.app887919.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.mivorio.dev717264.app887919.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.TO_PATH");

                        // show only the file name part of the target path
                        String detailText = "";
                        if (toPath != null) {
                            detailText = toPath;
                            // Keeps the text after the last '/', or after the last '\' when there
                            // is no '/'. For example, "/data/cache/a.mp3" gives "a.mp3".
                            int index = detailText.lastIndexOf('/');
                            if (index < 0)
                                index = detailText.lastIndexOf('\\');
                            if (index >= 0)
                                detailText = detailText.substring(index + 1);
                        }

                        // The casts keep only the low 32 bits, so byte counts above 2147483647 do
                        // not fit.
                        Notification notification = getNotificationBuilder()
                                .setContentText(detailText)
                                .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                                .build();

                        // Uses the foreground notification's id, so the update replaces that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        // A cancelled item stays in the map with status CANCELLED.
                        cacheMap.setItemStatus(fromUri, CacheState.CANCELLED);

                        // Results for the current cache file are settled even if the URI is no
                        // longer in the pending set.
                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev717264.app887919.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        // The item is marked ERROR before the error is re-broadcast, so the
                        // STATUS_CHANGE broadcast comes first.
                        cacheMap.setItemStatus(fromUri, CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                        // The downloader's message is placed in the FILE extra of the
                        // re-broadcast. With no message, broadcastError sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev717264.app887919.AudioCache.broadcast.ERROR");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("com.mivorio.dev717264.app887919.extra.FILE", errorMessage);

                            broadcastManager.sendBroadcast(newIntent);
                        } else
                            broadcastError();

                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts. Merge loads, marked by MERGE_AND_DELETE, fold another
     * file into the working map and remove that file. Plain loads apply only while the file is
     * still current and loadingFile still names it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev717264.app887919.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // The loaded map is read from the registry by file name; if none is
                            // there, nothing is merged and no LOADED is sent.
                            AudioCacheMap newCache = getCache(fileName);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = mapListener;
                                    // The working map's items go into the loaded map, which then
                                    // becomes the working map and is registered under currentFile
                                    // rather than under the merged file's name.
                                    if (newCache != cacheMap && cacheMap != null)
                                        newCache.mergeFrom(cacheMap);

                                    cacheMap = newCache;

                                    registerCache(currentFile, cacheMap);
                                }

                                // the merged cache file is no longer needed
                                File oldCacheFile = getFileStreamPath(fileName);
                                final String oldCachePath = oldCacheFile.getAbsolutePath();
                                if (oldCacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(oldCachePath);
                                }

                                // Flagged so later mergeAndDelete calls skip this name, and
                                // dropped from the registry because its contents now live in the
                                // working map.
                                markNotFound(AudioCacheService.this, fileName);

                                if (caches != null)
                                    caches.remove(fileName);

                                merged = true;
                            }
                        }

                        if (merged) {
                            // The merge counts as a change, so the next conditional save writes
                            // the combined map.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A result for a file that is no longer current is ignored. Otherwise
                        // applyCache with mergeOld true folds items added to the placeholder map
                        // during the load into the registered map, if that is now a different map.
                        if (fileName.equals(currentFile)) {
                            applyCache(fileName, true);
                            if (fileName.equals(queuedFile))
                                queuedFile = "";

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FILENAME");
                // Only the load in flight is reported; stale or merge cancellations are ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);

                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev717264.app887919.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge is flagged so it is not requested again. For a plain
                // load, the empty map made by applyCache stays in use and an error is broadcast.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, fileName);
                else if  (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            } else if ("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FILENAME");
                // Errors from merge loads are ignored; only the plain load in flight is reported.
                boolean plainLoad = !intent.getBooleanExtra("com.mivorio.dev717264.app887919.extra.MERGE_AND_DELETE", false);
                if (plainLoad && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver broadcasts. Only results for the file in savingFile count. Every
     * outcome clears savingFile and then starts any queued load, so that load waits for the save
     * to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // The save time is taken when the result arrives, so changes made while the
                    // save was running still count as unsaved only if stamped after this moment.
                    lastSaveTime = System.currentTimeMillis();

                    Intent newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev717264.app887919.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.mivorio.dev717264.app887919.extra.FILENAME", fileName);

                    broadcastManager.sendBroadcast(newIntent);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater broadcasts for downloads recorded into a cache file that was not
     * current. Downloads still in the pending set are settled here, meaning those the working map
     * did not take in FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String cachePath = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Autoplay arrives here through the extras copied from the downloader's
                        // broadcast.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // the autoplay target is no longer available
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only a pending URI also settles
                    // the counter.
                    boolean isPending = isPendingDownload(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, cachePath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(fromUri, cachePath);
                }
            } else if ("com.mivorio.dev717264.app887919.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update only settles the pending download, with no broadcast.
                    boolean isPending = isPendingDownload(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A failed update is settled like a cancellation, without an error broadcast.
                    boolean isPending = isPendingDownload(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
