/*
 * A started service that loads one cache file into a map and reports the result by local
 * broadcast. onStartCommand reads the two extras on the main thread and queues the file work on
 * AsyncTask's process-wide serial executor. Loads therefore run one at a time, in the same queue
 * as the saver and updater services, and each one ends by stopping only its own start.
 */
package com.mivorio.dev661033.app886180;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME into a new map off the main thread, registers it with
 * AudioCacheService.putCacheMap, then broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. Every
 * broadcast carries FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev661033.app886180.extra.MERGE_AND_DELETE", false);
        // SERIAL_EXECUTOR is shared by every task in the process that uses it, so this load waits
        // behind any saves or updates queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            File file = getFileStreamPath(filename);
            String outcome = "LOADED";
            try {
                if (!file.exists()) {
                    outcome = "FILE_NOT_FOUND";
                } else {
                    // The map is registered before the broadcast is sent, so registration always
                    // comes first.
                    AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
                }
            } catch (Exception e) {
                // A read failure, malformed JSON or an unknown state name all end here; the map is
                // then never registered.
                outcome = "ERROR";
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev661033.app886180.AudioCacheLoader.broadcast." + outcome)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev661033.app886180.extra.FILENAME", filename)
                    .putExtra("com.mivorio.dev661033.app886180.extra.MERGE_AND_DELETE", mergeAndDelete));
            // stopSelf with this startId stops the service only if no later start has arrived, so
            // overlapping requests each run to the end.
            stopSelf(startId);
        });
        // The system does not restart the service if the process dies before the load finishes.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
