/*
 * Keeps a catalogue of cached audio downloads in an AudioCacheMap and drives the helper services
 * that download files and that save, load and update cache files. It reacts to their local
 * broadcasts by changing item states and sending its own AudioCache broadcasts. Commands arrive
 * through onStartCommand or through bound calls. onCreate must run first, because it creates the
 * notification channel and registers the four receivers that handle helper results. The static
 * cacheMaps registry pairs each cache file name with its map. currentFileName, savingFileName and
 * loadingFileName prevent duplicate saves and loads, while pendingDownloads and
 * activeDownloadCount decide when the service leaves the foreground.
 */
package com.mivorio.dev661033.app886180;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is both started, by intents dispatched in onStartCommand, and bound, through onBind,
 * and both routes read and change the same cacheMap and currentFileName. Every receiver is an
 * inner class registered on the LocalBroadcastManager, so its onReceive runs on the main thread
 * alongside the lifecycle methods.
 */
public class AudioCacheService extends Service implements CacheServiceCallback {
    /**
     * Passed as the first constructor argument to every AudioCacheMap built here, and returned by
     * getDefaultCacheSize.
     */
    private static final int s_defaultCacheSize = 1024;

    /**
     * Name of the cache file whose contents cacheMap holds; it stays empty until setCurrentCache
     * assigns it. SAVE_CACHE and LOAD_CACHE fall back to it when no FILENAME extra is given. Each
     * download intent carries it, so FileDownloaderReceiver can tell whether a result still
     * belongs to the file in use.
     */
    private String currentFileName = "";

    /**
     * Name of the load in progress; startLoading ignores a second request for this name until a
     * loader result sets it back to empty. It stays null until onCreate registers the loader
     * receiver.
     */
    private String loadingFileName;
    /**
     * A load to start once the running save ends; each saver result handler starts it when
     * non-empty and then empties it.
     */
    private String pendingLoadFileName = "";
    /**
     * Name of the save in progress; startSaving skips a request for this same name, and each saver
     * result for it resets the field to empty.
     */
    private String savingFileName;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registry from cache file name to map, shared by every instance in the process and created
     * lazily by putCacheMap. startSaving registers the map here under the file name just before it
     * starts the saver, whose intent carries only that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stamped by status changes, finished loads and merges; hasPendingChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when a SAVED result arrives for the name in savingFileName; cancelled or failed
     * saves leave it unchanged, so their changes stay pending.
     */
    private long lastSaveTime;

    // Number of downloads holding the service in the foreground
    private int activeDownloadCount;
    /**
     * URIs whose downloads are under way. The set is created as an ArraySet on first use and set
     * back to null whenever its last entry is removed, so null and empty both mean none.
     */
    private Set<String> pendingDownloads;

    /**
     * Carries every broadcast this service sends and receives; it is set in onCreate before any
     * receiver is registered.
     */
    LocalBroadcastManager localBroadcaster;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update changes the
     * text and progress of this one builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * When non-null, it is told of every status change right after the STATUS_CHANGE broadcast
     * goes out.
     */
    private CacheServiceCallback.StatusListener callback;

    /**
     * Given to each map made current here. Deletions done inside a map are then reported as a
     * DELETED broadcast on success, or as an ERROR broadcast whose localized message names the
     * path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Created with the instance, so a map exists even before onCreate; onCreate replaces it only
     * when it is null or EMPTY_MAP.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(s_defaultCacheSize, deleteListener);

    /**
     * Attached to the current map. Each state change first stamps lastChangeTime, so that a later
     * saveIfChanged or ONLY_IF_CHANGED save writes it, and then broadcasts the URI with the new
     * state by its enum name.
     */
    private CacheServiceCallback.StatusListener statusListener = new CacheServiceCallback.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.State state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.localBroadcaster.sendBroadcast(new Intent()
            .setAction("com.mivorio.dev661033.app886180.AudioCache.broadcast.STATUS_CHANGE")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.mivorio.dev661033.app886180.extra.STATUS", state.name())
            .putExtra("com.mivorio.dev661033.app886180.extra.FILE", fromUri));
            if (AudioCacheService.this.callback != null) {
                AudioCacheService.this.callback.onStatusChanged(fromUri, state);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        // startDownload checks NetworkUtils.isNetworkAvailable, so the application context is
        // stored there before any command can arrive.
        NetworkUtils.context = getApplicationContext();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, and the "audio_cache" ID must match
        // the one in getNotificationBuilder. The channel is low importance and quiet: hidden on
        // the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.s_defaultCacheSize, deleteListener);
        }
        // Fields initialize in declaration order, so statusListener was still null when the
        // cacheMap initializer ran; the listener can only be attached from here on.
        this.cacheMap.statusListener = this.statusListener;
        // Each filter also lists CATEGORY_DEFAULT. An intent matches a filter only if the filter
        // holds every category the intent carries, so helper broadcasts sent with that category
        // still arrive.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app886180.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev661033.app886180.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev661033.app886180.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev661033.app886180.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app886180.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app886180.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev661033.app886180.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app886180.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcaster.registerReceiver(this.saverReceiver, filter);
                // An empty name means no save is running, and startSaving compares new requests
                // against it.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app886180.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev661033.app886180.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev661033.app886180.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app886180.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app886180.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev661033.app886180.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app886180.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcaster.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. Every path returns START_NOT_STICKY, so the system does not
     * recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename;
        boolean ifChanged;
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev661033.app886180.AudioCache.action.START")) {
            // START only makes sure the service exists and onCreate has run; SET_ITEM below does
            // nothing either.
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev661033.app886180.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FILENAME");
            // For example, a SAVE_CACHE with no FILENAME while currentFileName is "a" saves "a".
            // When both names are empty, startSaving receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save; without that extra, the map is always written.
            if (intent.getBooleanExtra("com.mivorio.dev661033.app886180.extra.ONLY_IF_CHANGED", false)) {
                ifChanged = hasPendingChanges();
            } else {
                ifChanged = true;
            }
            if (ifChanged) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev661033.app886180.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FILENAME");
            // This uses the same fallback as SAVE_CACHE; startLoading ignores a name that is still
            // empty or already loading.
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            startLoading(filename);
        } else if (action.equals("com.mivorio.dev661033.app886180.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.mivorio.dev661033.app886180.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FROM_URI");
            // OVERWRITE makes startDownload fetch the file again even when a cached copy exists;
            // AUTOPLAY and the PendingIntent are passed through to the downloader.
            boolean overWrite = intent.getBooleanExtra("com.mivorio.dev661033.app886180.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev661033.app886180.extra.AUTOPLAY", false);
            startDownload(fromUri, overWrite, autoplay, intent.getParcelableExtra("com.mivorio.dev661033.app886180.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev661033.app886180.AudioCache.action.DELETE")) {
            deleteCacheFile(intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call adds one hold and reposts the same notification ID, so one notification stands for
     * all running downloads. stopForeground runs only after the result handlers bring the count
     * back to zero.
     */
    private void startDownloadForeground(Notification notification) {
        this.activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes the current file only when hasPendingChanges is true. It is called when the last
     * download hold is released and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(this.currentFileName, this.cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, this.cacheMap);
    }

    /**
     * Does nothing for an empty name or a null map, or while a save of that same name is still
     * running. Otherwise the map is registered under the name, savingFileName is set, and
     * AudioCacheSaver is started with ContextCompat.startForegroundService, which uses
     * startForegroundService from Android O on. A save of a different name replaces
     * savingFileName, so results for the earlier name no longer match and are ignored.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(this.savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.mivorio.dev661033.app886180.extra.FILENAME", filename);
                this.savingFileName = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or already loading. The result comes back
     * through AudioCacheLoaderReceiver, which clears loadingFileName. A started name equal to
     * pendingLoadFileName is removed from it, so the saver handlers do not start that load again.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev661033.app886180.extra.FILENAME", filename);
            this.loadingFileName = filename;
            startService(intent);
            if (filename.equals(this.pendingLoadFileName)) {
                this.pendingLoadFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored. For example,
     * putCacheMap("a", m) followed by putCacheMap("a", null) leaves nothing under "a".
     */
    public static void putCacheMap(String cacheFilename, AudioCacheMap cacheMap) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheFilename, cacheMap);
                } else {
                    cacheMaps.remove(cacheFilename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map was ever registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String cacheFilename) {
        if (cacheFilename == null || cacheFilename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(cacheFilename);
    }

    // Loads another cache file so that it gets merged into the current one and then deleted
    public final void mergeAndDelete(String filename) {
        // filename must be non-null, since its length is read first. Names flagged by markNotFound
        // are skipped, and so is the current file, which cannot merge into itself. The loader is
        // started with MERGE_AND_DELETE and without touching loadingFileName, so this load runs
        // beside a normal one. Its result is handled in the MERGE_AND_DELETE branch of
        // AudioCacheLoaderReceiver.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)) {
            if (!filename.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev661033.app886180.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev661033.app886180.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Registers the current map under currentFileName and saves it, as switchCacheFile does before
     * leaving a file. When currentFileName is empty, both steps do nothing.
     */
    private void saveCurrent() {
        putCacheMap(this.currentFileName, this.cacheMap);
        saveCache(this.currentFileName);
    }

    /**
     * Makes filename the current cache file; merge decides whether the entries of the replaced map
     * are carried into the new one. It is called by switchCacheFile and when a load of the current
     * file finishes.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap curCache = getCacheMap(filename);
        // When no map is registered under filename, a fresh map is used and the file is loaded
        // into it. With merge set, it takes the previous map's entries first. The loaded contents
        // arrive later through the LOADED handler.
        if (curCache == null) {
            AudioCacheMap outgoing = this.cacheMap;
            this.cacheMap = new AudioCacheMap(s_defaultCacheSize, deleteListener);
            if (merge && outgoing != null) {
                this.cacheMap.mergeFrom(outgoing);
            }
            this.cacheMap.statusListener = this.statusListener;
            putCacheMap(filename, this.cacheMap);
            startLoading(filename);
        } else {
            // onDestroy of an earlier instance detaches the listeners of a map that can stay in
            // the static registry, so this service's listeners are reattached before the map
            // becomes current.
            curCache.deleteListener = this.deleteListener;
            curCache.statusListener = this.statusListener;
            if (merge) {
                // The identity test keeps a map from merging into itself when it is already
                // current.
                if (!(this.cacheMap == null || curCache == this.cacheMap)) {
                    curCache.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = curCache;
        }
        // Set last, after the map is in place, so that download intents and receiver checks that
        // read currentFileName see the new file together with its map.
        this.currentFileName = filename;
    }

    /**
     * filename must be non-null. For example, with "a" current, a switch to "b" saves "a" and then
     * makes "b" current without merging. From an empty or null current name, the entries gathered
     * so far are merged into "b", since they belong to no file yet. Switching to the current name
     * does nothing. With cacheMap null, "b" becomes current with no save and no merge.
     */
    public final void switchCacheFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null) {
                    setCurrentCache(filename, true);
                    return;
                } else if (this.currentFileName.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                } else {
                    saveCurrent();
                }
            }
            setCurrentCache(filename, false);
        }
    }

    /**
     * For example, a change stamped at 5000 ms after a save at 4000 ms gives true; a SAVED result
     * at 6000 ms then gives false until the next change. Both fields start at 0, so a fresh
     * instance reports false.
     */
    private boolean hasPendingChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The set ignores duplicates, so a DOWNLOADING broadcast for a URI that is already pending
     * adds nothing.
     */
    private void markPending(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when no download is pending.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Convenience method for bound callers: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * The notification is ongoing, alerts only once, shows no timestamp and uses the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when its cached file still exists, or when a
     * download was started. Returns false when there is no map, the URI is empty, or the network
     * check fails. A pending URI returns at once, so repeated requests neither start a second
     * download nor take a second foreground hold.
     */
    public final boolean startDownload(String fromUri, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file is gone from disk falls through and is downloaded again;
            // with overWrite set, this check is skipped.
            if (!overWrite && this.cacheMap.contains(fromUri)) {
                String path = this.cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    this.cacheMap.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyCached(fromUri, path);
                    return true;
                }
            }
            // The steps run in order: the state becomes QUEUED, the directory is created, and a
            // fresh path from createPath is stored in the map before the intent reads that stored
            // path back.
            if (NetworkUtils.isNetworkAvailable()) {
                this.cacheMap.setState(fromUri, CacheItem.State.QUEUED);
                String directory = this.cacheMap.getDirectory();
                new File(directory).mkdirs();
                String path = this.cacheMap.createPath(fromUri);
                this.cacheMap.setPath(fromUri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev661033.app886180.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev661033.app886180.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev661033.app886180.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev661033.app886180.extra.AUTOPLAY", autoplay);
                // This name lets FileDownloaderReceiver route the result. If the current file has
                // changed by the time DOWNLOADED arrives, the result is forwarded to
                // AudioCacheUpdater for this name.
                downloadIntent.putExtra("com.mivorio.dev661033.app886180.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                downloadIntent.putExtra("com.mivorio.dev661033.app886180.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev661033.app886180.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false; the overWrite argument only
                // decides whether an existing cached file ends the call above.
                downloadIntent.putExtra("com.mivorio.dev661033.app886180.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev661033.app886180.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground hold is taken before the downloader starts, and the URI is marked
                // pending last; the result handlers release this hold once the URI is pending.
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL request. Its state changes later, when the
     * downloader's CANCELLED broadcast is handled, and that handling also releases the foreground
     * hold.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.State state = this.cacheMap.getState(fromUri);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                startService(new Intent("com.mivorio.dev661033.app886180.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class)
                        .putExtra("com.mivorio.dev661033.app886180.extra.FROM_URI", fromUri)
                        .putExtra("com.mivorio.dev661033.app886180.extra.TIMESTAMP", System.currentTimeMillis())
                        .putExtra("com.mivorio.dev661033.app886180.extra.AUDIO_CACHE_FILENAME", this.currentFileName));
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, or the URI is not in the map.
     * Otherwise it returns true, even when the path is empty or the asynchronous delete later
     * fails. After a successful delete, or when the file is already gone, the keep flag is cleared
     * and the state set to READY; only a successful delete broadcasts DELETED.
     */
    public final boolean deleteCacheFile(final String fromUri) {
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!this.cacheMap.contains(fromUri)) {
            return false;
        }
        final String path = this.cacheMap.getPath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // FileDeleteTask receives the path through execute and reports back through
                // onResult. A failure sends an ERROR broadcast with a localized message naming the
                // path.
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            AudioCacheService.this.cacheMap.setKeep(fromUri, false);
                            AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.READY);
                            AudioCacheService.this.broadcastDeleted(fromUri, path);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            } else {
                this.cacheMap.setKeep(fromUri, false);
                this.cacheMap.setState(fromUri, CacheItem.State.READY);
            }
        }
        return true;
    }

    /**
     * Like the accessors below, this falls back to an empty or false value when cacheMap is null,
     * as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        // An unknown state returns CacheItem.empty() instead of null, so callers need no null
        // check.
        return this.cacheMap != null ? this.cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isItemReady(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.isReady(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.contains(fromUri) : false;
    }

    /**
     * This setter and the three below change the item in the current map and do nothing when there
     * is no map.
     */
    public final void setItemKeepFlag(String fromUri, boolean keep) {
        if (this.cacheMap != null) {
            this.cacheMap.setKeep(fromUri, keep);
        }
    }

    public final void setItemBytes(String fromUri, int bytes) {
        if (this.cacheMap != null) {
            this.cacheMap.setBytes(fromUri, bytes);
        }
    }

    public final void setItemState(String fromUri, CacheItem.State state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(fromUri, state);
        }
    }

    public final void setItemSizeAndState(String fromUri, int bytes, CacheItem.State state) {
        if (this.cacheMap != null) {
            this.cacheMap.setSizeAndState(fromUri, bytes, state);
        }
    }

    public final String getFilePath(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getPath(fromUri) : "";
    }

    public final String getItemName(String fromUri) {
        return this.cacheMap != null ? this.cacheMap.getName(fromUri) : "";
    }

    /**
     * Receivers are unregistered first, so the result of the final save below reaches no receiver
     * of this instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save must run before cacheMap is cleared, since it reads the map. Listeners are then
        // detached because the map may stay in the static cacheMaps registry and would otherwise
        // keep calling into this destroyed service.
        saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, not onBind, when clients bind again after all
     * of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    static int getDefaultCacheSize() {
        return s_defaultCacheSize;
    }

    /**
     * Sent when a download result is accepted, both by FileDownloaderReceiver and by
     * AudioCacheUpdaterReceiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        this.localBroadcaster.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev661033.app886180.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev661033.app886180.extra.FROM_URI", fromUri)
                .putExtra("com.mivorio.dev661033.app886180.extra.TO_PATH", toPath));
    }

    /**
     * Sent instead of downloading when the cached file still exists.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        this.localBroadcaster.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev661033.app886180.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev661033.app886180.extra.FROM_URI", fromUri)
                .putExtra("com.mivorio.dev661033.app886180.extra.TO_PATH", toPath));
    }

    /**
     * Sent both for a normal load of the current file and for a completed merge, with the loaded
     * file's name.
     */
    final void broadcastLoaded(String filename) {
        this.localBroadcaster.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev661033.app886180.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev661033.app886180.extra.FILENAME", filename));
    }

    /**
     * Shared by loader and saver cancellations, so only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        this.localBroadcaster.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev661033.app886180.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev661033.app886180.extra.FILENAME", filename));
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        this.localBroadcaster.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev661033.app886180.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev661033.app886180.extra.FROM_URI", fromUri)
                .putExtra("com.mivorio.dev661033.app886180.extra.TO_PATH", toPath));
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE, used for loader, saver and
     * downloader failures that carry no message.
     */
    final void broadcastError() {
        this.localBroadcaster.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev661033.app886180.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev661033.app886180.extra.FILE", ""));
    }

    /**
     * FILE holds whatever the caller passes, which is a URI in the delete paths and in the
     * downloader ERROR handler.
     */
    final void broadcastErrorMessage(String filename, String msg) {
        this.localBroadcaster.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev661033.app886180.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev661033.app886180.extra.ERROR_MESSAGE", msg)
                .putExtra("com.mivorio.dev661033.app886180.extra.FILE", filename));
    }

    /**
     * Flags a cache file as gone in the private "AudioCacheService" preferences under "notfound_"
     * plus its name. apply writes asynchronously, but later reads in this process see the value at
     * once. The flag outlives the service, and no method in this class removes it, so
     * mergeAndDelete skips that name from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same key; returns false for an empty name or when the flag was never set.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Turns loader results into state changes and broadcasts. Results carrying MERGE_AND_DELETE
     * come from mergeAndDelete and are matched by name only. Other results count only when they
     * match loadingFileName or, for LOADED, currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev661033.app886180.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The map registered under the merged file's name takes in the current entries
                    // and then replaces cacheMap under currentFileName. For example, with "a"
                    // current and "b" merged, b's map absorbs a's entries and is registered as
                    // "a". The file "b" is then deleted, flagged not found, and dropped from the
                    // registry.
                    if (intent.getBooleanExtra("com.mivorio.dev661033.app886180.extra.MERGE_AND_DELETE", false)) {
                        boolean saveCurrent = false;
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = AudioCacheService.this.deleteListener;
                                cacheMap.statusListener = AudioCacheService.this.statusListener;
                                // The merge is skipped when the loaded map already is the current
                                // one or when there is no current map.
                                if (!(cacheMap == AudioCacheService.this.cacheMap || AudioCacheService.this.cacheMap == null)) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                // The merged cache file is no longer needed
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is ignored.
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // The flag keeps mergeAndDelete from loading this name again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                saveCurrent = true;
                            }
                        }
                        // Stamping a change makes the merged map count as unsaved, so the next
                        // saveIfChanged writes it to the current file. Nothing is sent when no map
                        // was registered under the merged name.
                        if (saveCurrent) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFileName)) {
                        // If a map is registered under the name, the current map is merged into it
                        // when the two are different objects. If none is, setCurrentCache calls
                        // startLoading, but that call is skipped because loadingFileName still
                        // equals filename until the last line of this block clears it.
                        AudioCacheService.this.setCurrentCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev661033.app886180.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FILENAME");
                // Only the load in progress is reported as cancelled.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev661033.app886180.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FILENAME");
                // A missing merge source is flagged so it is not requested again; a missing normal
                // load ends with a generic error.
                if (intent.getBooleanExtra("com.mivorio.dev661033.app886180.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev661033.app886180.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FILENAME");
                // Failed merge loads are ignored and leave no flag, so mergeAndDelete may ask for
                // the same name again.
                if (!intent.getBooleanExtra("com.mivorio.dev661033.app886180.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results, acting only on the name in savingFileName, so results of superseded
     * saves are dropped. Every matched result empties savingFileName and then starts any load
     * deferred in pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev661033.app886180.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // Only a successful save moves lastSaveTime, which makes hasPendingChanges
                    // false until the next change; the result is then sent on as an AudioCache
                    // SAVED broadcast.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.localBroadcaster.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev661033.app886180.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev661033.app886180.extra.FILENAME", filename));
                    AudioCacheService.this.savingFileName = "";
                    // The deferred load starts only after savingFileName is emptied. If
                    // startLoading skips the name because it is already loading, the next line
                    // still drops it.
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev661033.app886180.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // A cancelled save leaves lastSaveTime alone, so its changes stay pending for
                    // the next saveIfChanged.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev661033.app886180.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // A failed save is likewise left pending and reported only as a generic error.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is set when the finished download was one this service held the foreground for,
            // meaning it belongs to the current file or is pending. In that case one count is
            // released below.
            boolean releaseHold = false;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.AUDIO_CACHE_FILENAME");
            // Whether the broadcast belongs to the cache file currently in use
            boolean forCurrentFile = filename != null && filename.equals(AudioCacheService.this.currentFileName);
            String fromUri;
            // An accepted item moves to DOWNLOADING and is marked pending, so a download started
            // from elsewhere is tracked as well. Items neither in the current file nor isReady in
            // the current map get nothing.
            if ("com.mivorio.dev661033.app886180.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || AudioCacheService.this.cacheMap.isReady(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                        AudioCacheService.this.markPending(fromUri);
                        AudioCacheService.this.localBroadcaster.sendBroadcast(new Intent()
                                .setAction("com.mivorio.dev661033.app886180.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.mivorio.dev661033.app886180.extra.FROM_URI", fromUri)
                                .putExtra("com.mivorio.dev661033.app886180.extra.TO_PATH", path));
                    }
                }
            }
            // This starts a new if rather than an else if; a DOWNLOADING action fails this test
            // and every later one, so each broadcast is handled once.
            if ("com.mivorio.dev661033.app886180.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FROM_URI");
                // An empty URI returns before the updater branch, so such a result is never
                // forwarded either.
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (forCurrentFile || AudioCacheService.this.cacheMap.isReady(fromUri)) {
                    String path = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.TO_PATH");
                    // A finished download gets the keep flag, which deleteCacheFile clears again.
                    AudioCacheService.this.cacheMap.setKeep(fromUri, true);
                    AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                    // Autoplay fires the caller's PendingIntent, and a cancelled PendingIntent is
                    // ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev661033.app886180.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev661033.app886180.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The pending check runs before the URI is removed below. In the other order,
                    // downloads of other files would lose their hold release.
                    if (forCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        releaseHold = true;
                    }
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, path);
                    // For example, with two downloads running the count is 2. The first result
                    // leaves 1 and the notification stays; the second reaches 0, saves pending
                    // changes and removes the notification through stopForeground(true). The count
                    // is clamped, so extra releases cannot make it negative.
                    if (releaseHold) {
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // This runs even when the block above accepted the result through isReady. For
                // example, a download started while "a" was current may finish after a switch to
                // "b". filename is then "a", so AudioCacheUpdater records the item in "a".
                if (!forCurrentFile) {
                    // The download belongs to another cache file: let the updater record it there
                    String path = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.TO_PATH");
                    // All three values must be non-empty; otherwise the updater is not started and
                    // the result for the other file is dropped.
                    if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.mivorio.dev661033.app886180.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first; the three puts after them replace any keys of the same
                            // name.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev661033.app886180.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.mivorio.dev661033.app886180.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev661033.app886180.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.mivorio.dev661033.app886180.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || AudioCacheService.this.cacheMap.isReady(fromUri)) {
                        // Both long extras default to 0 and are cast to int for setProgress.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev661033.app886180.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev661033.app886180.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.TO_PATH");
                        if (filePath != null) {
                            // Only the text after the last '/', or else the last '\', is shown. If
                            // neither character occurs, the whole path is kept.
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                // For example, "/music/a.mp3" shows "a.mp3", and "C:\music\b.mp3"
                                // has no '/' and shows "b.mp3".
                                filePath = filePath.substring(pos + 1);
                            }
                        } else {
                            filePath = "";
                        }
                        // Posting under the same ID as startForeground updates the foreground
                        // notification in place instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(filePath).setProgress((int) totalBytes, (int) progressBytes, false).build());
                    }
                }
            } else if ("com.mivorio.dev661033.app886180.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || AudioCacheService.this.cacheMap.isReady(fromUri)) {
                        // A cancelled download releases its hold the same way a finished one does,
                        // but this branch sends no DOWNLOADED or CANCELLED broadcast.
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                        if (forCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                            releaseHold = true;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        if (releaseHold) {
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app886180.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || AudioCacheService.this.cacheMap.isReady(fromUri)) {
                        AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.ERROR);
                        // With a message, the ERROR broadcast is keyed by the URI; without one,
                        // the generic error with an empty FILE extra is sent.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.ERROR_MESSAGE");
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            AudioCacheService.this.broadcastError();
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                        }
                        // The pending check again comes before removal, for the same reason as in
                        // the DOWNLOADED branch.
                        if (forCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                            releaseHold = true;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        if (releaseHold) {
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads in cache files other than the
     * current one. Holds are released only for keys that are still pending, so a key already
     * released by FileDownloaderReceiver is not released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app886180.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.PATH");
                    // AUTOPLAY and its PendingIntent are read from the updater's broadcast and
                    // fired the same way as in the downloader path.
                    if (intent.getBooleanExtra("com.mivorio.dev661033.app886180.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev661033.app886180.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key is removed, announced, and then its hold is released. A key
                    // that is no longer pending is only announced by the DOWNLOADED broadcast
                    // below.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev661033.app886180.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String downloadedKey = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.KEY");
                // Updater cancellations and errors release only the hold of a pending key; they
                // send no broadcast and leave the item's state unchanged.
                if (downloadedKey != null && downloadedKey.length() > 0 && AudioCacheService.this.isPending(downloadedKey)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(downloadedKey);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount--;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev661033.app886180.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev661033.app886180.extra.KEY");
                // This branch follows the same rule as CANCELLED: a failed update of another file
                // is not broadcast.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount--;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
