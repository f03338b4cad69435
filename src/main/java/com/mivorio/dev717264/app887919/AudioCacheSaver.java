/*
 * Writes a registered cache index to disk on a worker thread while showing a foreground
 * notification. onStartCommand runs on the main thread for each start. On Android O and later it
 * posts the notification and sets isForeground before the request is queued. onHandleIntent later
 * saves the map under the same name, sends the reply and drops the foreground state. currentTask
 * and isForeground are shared with onDestroy, so a save still running can be cancelled and the
 * notification removed.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map AudioCacheService registered under FILENAME on the worker thread. The outcome goes
 * out as a local SAVED, CANCELLED or ERROR broadcast carrying the request's extras. It is started
 * with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    private Cancellable currentTask;
    /**
     * True between startForeground and the next stopForeground. Both places that stop the
     * foreground clear it, so stopForeground runs once.
     */
    private boolean isForeground;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void sendReply(String action, Intent inputIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(inputIntent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save still running when the service goes away stops and reports CANCELLED.
        if (currentTask != null)
            currentTask.cancel();

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FILENAME");

        // AudioCacheService must have registered a map under this name. Without one there is
        // nothing to save, and ERROR is sent.
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        if (cacheMap == null) {
            sendReply("com.mivorio.dev717264.app887919.AudioCacheSaver.broadcast.ERROR", intent);
        } else {
            Cancellable task = new CancelFlag();
            currentTask = task;
            try {
                // save writes a temp file and swaps it in, so CANCELLED and ERROR leave the
                // previous index in place.
                cacheMap.save(this, fileName, task);
                if (task.isCancelled())
                    sendReply("com.mivorio.dev717264.app887919.AudioCacheSaver.broadcast.CANCELLED", intent);
                else
                    sendReply("com.mivorio.dev717264.app887919.AudioCacheSaver.broadcast.SAVED", intent);
            } catch (IOException e) {
                e.printStackTrace();
                sendReply("com.mivorio.dev717264.app887919.AudioCacheSaver.broadcast.ERROR", intent);
            }
            currentTask = null;
        }

        // Each request leaves the foreground when it ends, and the next start sets it again in
        // onStartCommand.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the notification. On O and later a service started with
        // startForegroundService must call startForeground soon after, so it is called here on the
        // main thread rather than on the worker.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "audio_cache" channel is created by AudioCacheService, which starts this service.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();

            isForeground = true;
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
