/*
 * A Robolectric harness that also runs as an example. start registers one local receiver for the
 * service's broadcasts and creates the service; send delivers a command and drains the main
 * looper. runUntil keeps everything moving: it starts each service the code asked for and idles
 * the looper until a condition holds. Every check looks in received, which is filled only while
 * the main looper is idled.
 */
package com.mivorio.dev661033.app886180;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts AudioCacheService under Robolectric, its host here, downloads one URL into the cache and
 * saves the cache file:
 * mvn -q test -Dtest=AudioCacheExample -Durl=&lt;audio URL&gt; [-Dfile=&lt;cache file name&gt;]
 * It plays the platform's part and no more: it runs each service that the code starts, as Android
 * would, and idles the main looper. The tests share its dispatch loop and the broadcasts it records.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    /**
     * Tests clear this to look only at broadcasts sent after that point.
     */
    final List<Intent> received = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    /**
     * One controller per component, so a second start of the same service goes to the existing
     * instance, as on a device.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Counts up across every service started here, so each start gets a distinct id.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        // Fails with this message when -Durl is not given.
        assertNotNull("give the audio URL: -Durl=<audio URL>", url);
        String file = System.getProperty("file", "audio_cache");
        AudioCacheService service = start();
        send(action("DOWNLOAD").putExtra("com.mivorio.dev661033.app886180.extra.FROM_URI", url));
        // ERROR also ends the wait, so a bad URL fails fast instead of running into the timeout.
        runUntil(() -> last("DOWNLOADED") != null || last("ALREADY_IN_CACHE") != null || last("ERROR") != null);
        send(action("SAVE_CACHE").putExtra("com.mivorio.dev661033.app886180.extra.FILENAME", file));
        runUntil(() -> last("SAVED") != null || last("ERROR") != null);
        for (Intent intent : this.received) {
            // Strips the common action prefix, so each line shows only the broadcast name and its
            // extras.
            System.out.println(intent.getAction().replace("com.mivorio.dev661033.app886180.AudioCache.broadcast.", "") + " " + intent.getExtras());
        }
        // File.length is 0 when nothing exists at that path.
        File cached = new File(service.getFilePath(url));
        System.out.println("cached file: " + cached.getPath() + ", " + cached.length() + " bytes");
    }

    /**
     * Creates the service, records every AudioCache broadcast, and sends START.
     */
    AudioCacheService start() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these AudioCache names are recorded; FileDownloader and saver broadcasts use other
        // prefixes and are not caught.
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "CANCELLED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction("com.mivorio.dev661033.app886180.AudioCache.broadcast." + name);
        }
        // Registered before the service is created, so broadcasts sent during onCreate and START
        // are caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioCacheExample.this.received.add(intent);
            }
        }, filter);
        // create runs only onCreate; onStartCommand comes later, through send.
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        send(action("START"));
        return this.controller.get();
    }

    static Intent action(String name) {
        return new Intent("com.mivorio.dev661033.app886180.AudioCache.action." + name);
    }

    void send(Intent intent) {
        // Each command gets a new startId, and the idle that follows runs whatever the command
        // posted to the main looper, including local broadcasts.
        this.controller.withIntent(intent).startCommand(0, ++this.startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last AudioCache broadcast of that name, or null.
     */
    Intent last(String name) {
        Intent found = null;
        for (Intent intent : this.received) {
            // Matching by suffix ignores the prefix; the last match wins, giving the most recent
            // broadcast.
            if (intent.getAction().endsWith(".broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Runs each service that the code started (one instance a service, as Android keeps it) and
     * idles the main looper, until done holds; 20 seconds at most.
     */
    @SuppressWarnings("unchecked")
    void runUntil(BooleanSupplier done) throws Exception {
        // A deadline 20 seconds ahead, measured with nanoTime, which never goes backwards.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Robolectric records startService calls instead of running them; each one is taken
            // off that queue once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                ServiceController<? extends Service> service = this.running.get(started.getComponent());
                if (service == null) {
                    // The service class is found from the intent's component name and built with
                    // that intent; create runs onCreate only once per component.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started).create();
                    this.running.put(started.getComponent(), service);
                }
                service.withIntent(started).startCommand(0, ++this.startId);
            } else {
                // Nothing was started, so sleep briefly and let background downloads and saves
                // progress before the next check.
                Thread.sleep(5);
            }
            // Idled even after a start, so broadcasts and posts from background threads are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
