/*
 * Loads a saved cache index into a new AudioCacheMap on a background worker thread and tells local
 * listeners how it went. onHandleIntent runs one request at a time. It keeps the running
 * Cancellable in currentTask so that onDestroy, on the main thread, can cancel it, and load checks
 * that flag between entries. The outcome picks the reply, and every reply copies the request's
 * extras so a receiver can match it to its request.
 */
package com.mivorio.dev717264.app887919;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache index file named by FILENAME on the worker thread and registers the map with
 * AudioCacheService under that name. The outcome goes out as a local LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR broadcast carrying the request's extras, MERGE_AND_DELETE included.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set only while onHandleIntent runs a load and null between requests, so onDestroy then has
     * nothing to cancel.
     */
    private Cancellable currentTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void sendReply(String action, Intent inputIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras back lets the receiver read FILENAME and its own extras from
        // the reply.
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
        // A load still running when the service goes away stops and reports CANCELLED.
        if (currentTask != null)
            currentTask.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.FILENAME");

        // A fresh map is made for each request. A cancelled or failed load never registers it, so
        // it is dropped.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        Cancellable task = new CancelFlag();
        currentTask = task;
        try {
            cacheMap.load(this, fileName, task);
            if (task.isCancelled()) {
                sendReply("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.CANCELLED", intent);
            } else {
                // Registered before the reply, which makes AudioCacheService pick it up by name.
                AudioCacheService.registerCache(fileName, cacheMap);
                sendReply("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            // openFileInput throws FileNotFoundException when nothing was saved under the name. It
            // is caught before the wider IOException so that it gets its own reply.
            sendReply("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            sendReply("com.mivorio.dev717264.app887919.AudioCacheLoader.broadcast.ERROR", intent);
        }
        currentTask = null;
    }
}
