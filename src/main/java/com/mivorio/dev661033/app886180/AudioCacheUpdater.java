/*
 * A foreground service that updates one entry of a named cache file and writes that file back. It
 * uses the map registered under that name if there is one, otherwise it loads the file or starts
 * an empty map. The update therefore lands in the file the download belonged to, not the current
 * one. The three setters, then save, all run inside one try, so any failure sends ERROR.
 */
package com.mivorio.dev661033.app886180;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a download that ended after a switch in the cache file AUDIO_CACHE_FILENAME it was
 * started for: KEY becomes DOWNLOADED at PATH and kept, and that file is written. SAVED, or ERROR,
 * carries all the extras it was given.
 */
public class AudioCacheUpdater extends Service {
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Notification id 2 differs from the saver's 1, so both services can show their own
        // notification at once.
        startForeground(2, AudioCacheSaver.buildNotification(this));
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            String outcome = "SAVED";
            try {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.KEY");
                File file = getFileStreamPath(filename);
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    // The registered map is preferred, so in-memory changes made since the last
                    // save are kept when the file is rewritten. A map loaded or created here is
                    // never registered.
                    cacheMap = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                cacheMap.setPath(key, intent.getStringExtra("com.mivorio.dev661033.app886180.extra.PATH"));
                // keep true makes trim skip this entry from now on.
                cacheMap.setKeep(key, true);
                // State is set last, so a registered map's status listener hears DOWNLOADED only
                // after path and keep are in place.
                cacheMap.setState(key, CacheItem.State.DOWNLOADED);
                cacheMap.save(file);
            } catch (Exception e) {
                outcome = "ERROR";
            }
            // putExtras copies every extra of the request, so receivers can match the reply by KEY
            // or file name.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev661033.app886180.AudioCacheUpdater.broadcast." + outcome)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtras(intent));
            stopForeground(true);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
