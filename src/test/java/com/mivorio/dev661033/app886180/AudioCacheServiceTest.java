/*
 * End-to-end tests of AudioCacheService through the AudioCacheExample harness. Each test gets a
 * fresh broadcast manager, an empty registry of maps, a local HTTP server on a free port and a
 * started service. Tests drive the service both with command intents and with direct calls on the
 * object, then wait with runUntil for recorded broadcasts, entry states or files on disk.
 * Downloads are real HTTP requests, so the downloader, saver, loader and updater services all run
 * for real.
 */
package com.mivorio.dev661033.app886180;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * AudioCacheService at work, against an HTTP server on 127.0.0.1: name.mp3 serves AUDIO,
 * missing.mp3 answers 404, page.html is text/html, and slow.mp3 sends AUDIO ten times, slowly.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key the services read and write.
     */
    private static final String EXTRA = "com.mivorio.dev661033.app886180.extra.";
    /**
     * Body of every audio response; setUp fills it with a repeating byte pattern, so readAllBytes
     * comparisons catch a short or shuffled file.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Used for its start, send, runUntil, last and received; every test here shares them.
     */
    private final AudioCacheExample platform = new AudioCacheExample();
    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // A new process for each test: no receivers or maps left by the one before.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which is read back below into base.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every response, including the 404, carries a content type; only .html paths get
            // text/html, and page.html ends in ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            if (path.endsWith("missing.mp3")) {
                // -1 means the 404 has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The declared length matches the bytes written: ten copies of AUDIO for slow.mp3, one
            // otherwise.
            exchange.sendResponseHeaders(200, path.endsWith("slow.mp3") ? 10 * AUDIO.length : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = path.endsWith("slow.mp3") ? 10 : 1; i > 0; i--) {
                    out.write(AUDIO);
                    out.flush();
                    // slow.mp3 pauses 200 ms after each copy, about two seconds in all, so a test
                    // can cancel it midway.
                    Thread.sleep(path.endsWith("slow.mp3") ? 200 : 0);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A thread pool, so a slow response does not hold up other requests.
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
        // Runs last, once the server is up and the static state is reset.
        this.service = this.platform.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, without waiting for open exchanges.
        this.server.stop(0);
    }

    /**
     * Waits for the first DOWNLOADED in received, so use it once per test or after clearing
     * received.
     */
    private String download(String name) throws Exception {
        String uri = this.base + name;
        assertTrue(this.service.requestDownload(uri));
        this.platform.runUntil(() -> this.platform.last("DOWNLOADED") != null);
        return uri;
    }

    /**
     * Writes a size-8 map in which each URI is DOWNLOADED with an empty path; setState creates
     * each entry.
     */
    private File cacheFile(String filename, String... uris) throws Exception {
        AudioCacheMap cacheMap = new AudioCacheMap(8, null);
        for (String uri : uris) {
            cacheMap.setState(uri, CacheItem.State.DOWNLOADED);
        }
        File file = this.application.getFileStreamPath(filename);
        cacheMap.save(file);
        return file;
    }

    /**
     * Switches to a cache file that is not on disk yet: its load answers ERROR.
     */
    private void switchToNewFile(String filename) throws Exception {
        this.service.switchCacheFile(filename);
        // Relies on there being no earlier ERROR in received.
        this.platform.runUntil(() -> this.platform.last("ERROR") != null);
    }

    /**
     * STATUS values of the STATUS_CHANGE broadcasts, in the order they arrived.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : this.platform.received) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startCreatesChannelAndBoundChangesComeBack() {
        // START must have created the channel that the saver's and updater's notification uses.
        assertNotNull(this.application.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // The binder's getService is the same object the harness started.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) this.service.onBind(new Intent())).getService();
        bound.setItemState(this.base + "a.mp3", CacheItem.State.QUEUED);
        // The status broadcast is delivered only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = this.platform.last("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        // FILE carries the URI and STATUS the state name.
        assertEquals(this.base + "a.mp3", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void downloadFetchesIntoCacheAutoplaysAndLeavesForeground() throws Exception {
        String uri = this.base + "a.mp3";
        // The service sends this PendingIntent once the download is done; shadowOf records it as
        // the first broadcast intent.
        PendingIntent autoplay = PendingIntent.getBroadcast(this.application, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        this.platform.send(AudioCacheExample.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The service holds the foreground while the download is pending and leaves it at the end.
        assertFalse(shadowOf(this.service).isForegroundStopped());
        this.platform.runUntil(() -> this.platform.last("DOWNLOADED") != null);

        Intent downloaded = this.platform.last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        // TO_PATH lies directly inside the cache directory, and the bytes on disk equal AUDIO
        // exactly.
        assertEquals(this.service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, this.platform.last("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.State.DOWNLOADED, this.service.getCacheItem(uri).state);
        assertTrue(this.service.getCacheItem(uri).keep);
        // Each state is reported once, in order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses().toString());
        assertEquals("test.AUTOPLAY", shadowOf(this.application).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void cachedFileAnswersAlreadyInCacheWithoutHold() throws Exception {
        String uri = download("a.mp3");
        // A second request for a cached file is still accepted, but it is answered at once with
        // ALREADY_IN_CACHE and starts no service.
        assertTrue(this.service.requestDownload(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(this.service.getFilePath(uri), this.platform.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(this.application).getNextStartedService());
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void noNetworkStartsNothing() {
        // A null active network makes NetworkUtils report no network.
        shadowOf(this.application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Refused with false: no service is started and no foreground notification is shown.
        assertFalse(this.service.requestDownload(this.base + "a.mp3"));
        assertNull(shadowOf(this.application).getNextStartedService());
        assertNull(shadowOf(this.service).getLastForegroundNotification());
    }

    @Test
    public void failedFetchIsErrorAndReleasesHold() throws Exception {
        // A 404 and an unacceptable content type end the same way: ERROR state, no file at the
        // path, foreground released.
        for (String name : new String[]{"missing.mp3", "page.html"}) {
            String uri = this.base + name;
            // Cleared so that last("ERROR") sees only this round.
            this.platform.received.clear();
            assertTrue(this.service.requestDownload(uri));
            this.platform.runUntil(() -> this.platform.last("ERROR") != null);
            assertEquals(CacheItem.State.ERROR, this.service.getCacheItem(uri).state);
            assertFalse(new File(this.service.getFilePath(uri)).exists());
            assertTrue(shadowOf(this.service).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = this.base + "slow.mp3";
        assertTrue(this.service.requestDownload(uri));
        NotificationManager notifications = this.application.getSystemService(NotificationManager.class);
        // Waits until the progress notification shows bytes read, so the download is running, not
        // merely queued.
        this.platform.runUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // After the cancel the entry becomes CANCELLED and no file is left at its path.
        this.service.cancelDownload(uri);
        this.platform.runUntil(() -> this.service.getCacheItem(uri).state == CacheItem.State.CANCELLED);
        assertFalse(new File(this.service.getFilePath(uri)).exists());
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileOrReportsWhyNot() throws Exception {
        String uri = download("a.mp3");
        String path = this.service.getFilePath(uri);
        // DELETED carries both the URI and the former path; the entry stays, with keep cleared and
        // state READY.
        this.platform.send(AudioCacheExample.action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        this.platform.runUntil(() -> this.platform.last("DELETED") != null);
        assertFalse(new File(path).exists());
        assertEquals(uri, this.platform.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, this.platform.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(this.service.getCacheItem(uri).keep);
        assertEquals(CacheItem.State.READY, this.service.getCacheItem(uri).state);

        // A folder that holds a file can't be deleted as a file.
        assertTrue(new File(path, "inside").mkdirs());
        // A known URI is accepted with true even though this deletion fails later; the failure
        // arrives as ERROR with the formatted message.
        assertTrue(this.service.deleteCacheFile(uri));
        this.platform.runUntil(() -> this.platform.last("ERROR") != null);
        assertEquals(this.service.getString(R.string.unable_to_delete_file, path), this.platform.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // An unknown URI is refused at once with false.
        assertFalse(this.service.deleteCacheFile(this.base + "unknown.mp3"));
    }

    @Test
    public void saveWritesCacheFileOnlyIfChangedWhenAsked() throws Exception {
        this.service.setItemState(this.base + "a.mp3", CacheItem.State.READY);
        // With FILENAME, the map is saved under that name.
        this.platform.send(AudioCacheExample.action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        this.platform.runUntil(() -> this.platform.last("SAVED") != null);
        assertEquals("saved", this.platform.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(this.application.getFileStreamPath("saved")).contains(this.base + "a.mp3"));

        // Nothing changed since the last save, so ONLY_IF_CHANGED starts no saver.
        this.platform.send(AudioCacheExample.action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "unchanged").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(this.application).getNextStartedService());

        switchToNewFile("current");
        // Without FILENAME the save goes to the current cache file; the wait checks the name
        // because the earlier SAVED is still in received.
        this.platform.send(AudioCacheExample.action("SAVE_CACHE"));
        this.platform.runUntil(() -> "current".equals(this.platform.last("SAVED").getStringExtra(EXTRA + "FILENAME")));
    }

    @Test
    public void loadUsesFileEntriesAndMissingFileIsError() throws Exception {
        // The switch comes first, while library is not yet on disk; the file is written
        // afterwards, and LOAD_CACHE without FILENAME reads the current one.
        switchToNewFile("library");
        cacheFile("library", this.base + "b.mp3");
        this.platform.send(AudioCacheExample.action("LOAD_CACHE"));
        this.platform.runUntil(() -> this.platform.last("LOADED") != null);
        assertEquals(CacheItem.State.DOWNLOADED, this.service.getCacheItem(this.base + "b.mp3").state);

        this.platform.received.clear();
        // A file that does not exist is answered with ERROR.
        this.platform.send(AudioCacheExample.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent"));
        this.platform.runUntil(() -> this.platform.last("ERROR") != null);
    }

    @Test
    public void switchKeepsEarlyEntriesAndSeparatesFiles() throws Exception {
        String early = this.base + "early.mp3";
        String onA = this.base + "a.mp3";
        String onB = this.base + "b.mp3";
        // An entry set before any switch is carried into the first file switched to.
        this.service.setItemState(early, CacheItem.State.READY);
        switchToNewFile("switch-a");
        assertTrue(this.service.isCached(early));

        this.service.setItemState(onA, CacheItem.State.READY);
        // switch-b is already on disk, so switching to it both saves switch-a and loads switch-b.
        cacheFile("switch-b", onB);
        this.service.switchCacheFile("switch-b");
        this.platform.runUntil(() -> this.platform.last("SAVED") != null && this.platform.last("LOADED") != null);
        AudioCacheMap savedA = AudioCacheMap.load(this.application.getFileStreamPath("switch-a"));
        assertTrue(savedA.contains(early) && savedA.contains(onA));
        assertTrue(this.service.isCached(onB));
        assertFalse(this.service.isCached(onA));

        // Switching back is answered from memory: with no wait, onA is cached and onB is not.
        this.service.switchCacheFile("switch-a");
        assertTrue(this.service.isCached(onA));
        assertFalse(this.service.isCached(onB));
    }

    @Test
    public void mergeAndDeleteFoldsFileInOnce() throws Exception {
        File file = cacheFile("merged", this.base + "m.mp3");
        this.service.mergeAndDelete("merged");
        // The merge deletes the source file after folding its entries in, so the wait is for both
        // LOADED and the file being gone.
        this.platform.runUntil(() -> this.platform.last("LOADED") != null && !file.exists());
        assertTrue(this.service.isCached(this.base + "m.mp3"));
        // A second merge under the same name starts nothing.
        this.service.mergeAndDelete("merged");
        assertNull(shadowOf(this.application).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsFile() throws Exception {
        // The download is requested while started-on is current; after the switch its result is
        // written to started-on on disk, not to moved-to.
        switchToNewFile("started-on");
        String uri = this.base + "late.mp3";
        assertTrue(this.service.requestDownload(uri));
        this.service.switchCacheFile("moved-to");
        this.platform.runUntil(() -> this.platform.last("DOWNLOADED") != null);
        assertEquals(CacheItem.State.DOWNLOADED, AudioCacheMap.load(this.application.getFileStreamPath("started-on")).getState(uri));
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void destroySavesChangedCache() throws Exception {
        switchToNewFile("on-destroy");
        this.service.setItemState(this.base + "a.mp3", CacheItem.State.READY);
        // Destroying the service with an unsaved change starts a save, which runUntil then runs
        // until the file exists.
        this.platform.controller.destroy();
        File file = this.application.getFileStreamPath("on-destroy");
        this.platform.runUntil(file::exists);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersFromEntries() {
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) this.service.onBind(new Intent())).getService();
        String uri = this.base + "song.mp3";
        assertFalse(bound.isCached(uri));
        // A missing URI gives the blank item, whose uri is empty.
        assertEquals("", bound.getCacheItem(uri).uri);
        bound.setItemSizeAndState(uri, 10, CacheItem.State.QUEUED);
        // Replaces the 10 that was set together with the state.
        bound.setItemBytes(uri, 20);
        bound.setItemKeepFlag(uri, true);
        CacheItem item = bound.getCacheItem(uri);
        assertEquals(20, item.bytes);
        assertTrue(item.keep);
        assertFalse(bound.isItemReady(uri));
        bound.setItemState(uri, CacheItem.State.READY);
        assertTrue(bound.isCached(uri) && bound.isItemReady(uri));
        assertEquals("song.mp3", bound.getItemName(uri));
        // No path was ever set, so the path is empty.
        assertEquals("", bound.getFilePath(uri));
        assertFalse(bound.getCacheDirectory().isEmpty());
    }

    @Test
    public void evictionDropsLeastRecentlyUsedUnkeptAndReportsDeleted() throws Exception {
        File directory = new File(this.service.getCacheDirectory());
        assertTrue(directory.mkdirs());
        // A size-2 map built directly, registered under a name, then made current by switching to
        // it.
        AudioCacheMap small = new AudioCacheMap(2, null);
        small.setKeep(this.base + "kept.mp3", true);
        // The kept entry is the least recently used one.
        for (String name : new String[]{"kept.mp3", "old.mp3"}) {
            File file = new File(directory, name);
            new FileOutputStream(file).close();
            small.setPath(this.base + name, file.getPath());
        }
        AudioCacheService.putCacheMap("small", small);
        this.service.switchCacheFile("small");
        // A third entry goes over size 2, so old, the least recently used unkept entry, is
        // dropped, its file is deleted, and the service broadcasts DELETED for it.
        this.service.setItemState(this.base + "new.mp3", CacheItem.State.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(this.service.isCached(this.base + "old.mp3"));
        assertFalse(new File(directory, "old.mp3").exists());
        assertTrue(this.service.isCached(this.base + "kept.mp3") && this.service.isCached(this.base + "new.mp3"));
        assertEquals(this.base + "old.mp3", this.platform.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void mapRules() {
        AudioCacheMap cacheMap = new AudioCacheMap(2, null);
        String first = this.base + "x/a.mp3";
        String second = this.base + "y/a.mp3";
        // createPath returns an entry's own path again for the same URI, and another path for a
        // different URI with the same file name.
        cacheMap.setPath(first, cacheMap.createPath(first));
        assertEquals(cacheMap.getPath(first), cacheMap.createPath(first));
        assertFalse(cacheMap.createPath(second).equals(cacheMap.getPath(first)));

        // A use makes an entry recent: the other one is dropped.
        cacheMap.setState(second, CacheItem.State.QUEUED);
        // getItem counts as a use, so first becomes more recent than second, and adding c then
        // drops second.
        cacheMap.getItem(first);
        cacheMap.setState(this.base + "c.mp3", CacheItem.State.READY);
        assertTrue(cacheMap.contains(first) && !cacheMap.contains(second));

        // The other map wins on the same URI.
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setState(first, CacheItem.State.ERROR);
        cacheMap.mergeFrom(other);
        assertEquals(CacheItem.State.ERROR, cacheMap.getState(first));
    }
}
