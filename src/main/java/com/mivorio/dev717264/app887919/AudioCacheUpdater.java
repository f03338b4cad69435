/*
 * Runs queued cache updates off the main thread: a SET_DOWNLOADED intent loads the audio cache map
 * from the named file, marks one key as downloaded at the given path, saves the map back, and
 * reports the outcome as a local SAVED, CANCELLED or ERROR broadcast that carries the request's
 * extras. On Android O and later, each start puts the service in the foreground with a
 * low-importance saving notification, which is dropped again after each intent. currentTask holds
 * the cancel flag of the load or save in progress. A CANCEL intent, handled at once in
 * onStartCommand, or destruction of the service can use it to stop that work.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Shared by the channel created in onCreate and the notification built in onStartCommand; on O
     * and later the two must match for the notification to post.
     */
    private static String channelId = "audio_cache";

    /**
     * Written by the worker thread in onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy; null when there is no load or save to cancel.
     */
    private Cancellable currentTask;
    /**
     * Tracks whether startForeground has been called and not yet undone, so the end of
     * onHandleIntent and onDestroy call stopForeground only when needed.
     */
    private boolean isForeground;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so receivers can tell which file and key the cancelled update
     * was for.
     */
    private void sendCancelledBroadcast(Intent inputIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev717264.app887919.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null) {
            broadcastIntent.putExtras(inputIntent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(Intent inputIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev717264.app887919.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null) {
            broadcastIntent.putExtras(inputIntent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save still running when the service is torn down, for example after a
        // CANCEL intent calls stopSelf.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                boolean handled = false;
                String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.AUDIO_CACHE_FILENAME");
                // All three extras must be present and non-empty; if any is missing, handled stays
                // false and a single ERROR broadcast is sent at the end.
                if (fileName != null && fileName.length() > 0) {
                    String key = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String filePath = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.PATH");
                        if (filePath != null && filePath.length() > 0) {
                            boolean cancelled = false;

                            AudioCacheMap cacheMap = new AudioCacheMap();
                            Cancellable loadTask = new CancelFlag();
                            currentTask = loadTask;
                            boolean error = false;
                            try {
                                // A missing cache file is not an error: FileNotFoundException is
                                // swallowed and the update goes ahead on the map as it stands.
                                cacheMap.load(this, fileName, loadTask);
                                if (loadTask.isCancelled())
                                    cancelled = true;
                                currentTask = null;
                            } catch (FileNotFoundException e) {
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The ERROR broadcast for a failed load is sent here, and error
                                // makes the code below skip both the update and the later error
                                // broadcast; handled is still set, so no further one follows.
                                sendErrorBroadcast(intent);
                                error = true;
                                currentTask = null;
                            }

                            // A cancelled load reports CANCELLED and skips the update and the
                            // save, so the loaded map is not written back.
                            if (cancelled) {
                                sendCancelledBroadcast(intent);
                            } else if (!error) {
                                // Sets the path, the downloaded flag and the DOWNLOADED state for
                                // the key before saving, so the saved map holds all three
                                // together.
                                cacheMap.setItemPath(key, filePath);
                                cacheMap.setItemDownloaded(key, true);
                                cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);

                                if (fileName != null && fileName.length() > 0) {
                                    Cancellable saveTask = new CancelFlag();
                                    currentTask = saveTask;
                                    try {
                                        cacheMap.save(this, fileName, saveTask);
                                        if (saveTask.isCancelled()) {
                                            cancelled = true;
                                        }
                                        else {
                                            currentTask = null;

                                            Intent broadcastIntent = new Intent();
                                            broadcastIntent.setAction("com.mivorio.dev717264.app887919.AudioCacheUpdater.broadcast.SAVED");
                                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            if (intent != null) {
                                                broadcastIntent.putExtras(intent.getExtras());
                                            }
                                            broadcastManager.sendBroadcast(broadcastIntent);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        error = true;
                                    }
                                }

                                // At most one of ERROR or CANCELLED is sent, and error wins; a
                                // successful save has already sent SAVED and sets neither.
                                if (error)
                                    sendErrorBroadcast(intent);
                                else if (cancelled)
                                    sendCancelledBroadcast(intent);
                            }
                            handled = true;
                        }
                    }
                }

                if (!handled) {
                    sendErrorBroadcast(intent);
                }
            } else if ("com.mivorio.dev717264.app887919.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }

        // Leaves the foreground after every intent, including CANCEL and malformed ones; the next
        // onStartCommand enters it again.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets CANCEL reach the running
        // task while the worker thread is still busy.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                isForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev717264.app887919.AudioCacheUpdater.action.CANCEL")) {
                // Sets the cancel flag of the current load or save; the worker sees it through
                // isCancelled and reports CANCELLED.
                if (currentTask != null)
                    currentTask.cancel();

                stopForeground(true);
                isForeground = false;

                stopSelf();
            }
        }
        // The base call queues the intent for onHandleIntent, so a CANCEL intent also reaches the
        // worker, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
