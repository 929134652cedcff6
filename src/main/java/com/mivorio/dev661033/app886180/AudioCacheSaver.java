/*
 * A started service that writes one registered map to disk and reports the result locally. It
 * enters the foreground before anything else, then queues the save on AsyncTask's serial executor,
 * where saves run in order with loads and updates. The map is looked up by name only when the task
 * runs, so the file gets whatever the map holds at that moment.
 */
package com.mivorio.dev661033.app886180;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that cache file in
 * the app's files folder, off the main thread, then broadcasts SAVED, ERROR, or CANCELLED when no
 * map is registered under that name.
 */
public class AudioCacheSaver extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Called at once in onStartCommand, before the background work, and held until the task
        // calls stopForeground.
        startForeground(1, buildNotification(this));
        final String filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FILENAME");
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            // Looked up inside the task, not when the intent arrives, so changes made while the
            // save waited in the queue are saved too.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            String outcome = "SAVED";
            try {
                if (cacheMap == null) {
                    outcome = "CANCELLED";
                } else {
                    cacheMap.save(getFileStreamPath(filename));
                }
            } catch (Exception e) {
                outcome = "ERROR";
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev661033.app886180.AudioCacheSaver.broadcast." + outcome)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev661033.app886180.extra.FILENAME", filename));
            // stopForeground(true) also removes the notification; stopSelf(startId) then ends the
            // service only if no newer start is pending.
            stopForeground(true);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    /**
     * The saver and the updater are started in the foreground; this is their notification, on the
     * channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // Channel id audio_cache; the title comes from a string resource and the icon is the
        // platform's sync icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
