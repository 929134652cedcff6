/*
 * Holds the in-memory cache index: one CacheItem per URI in an access-ordered LinkedHashMap that
 * is capped by size, with JSON save and load. Every setter creates the entry through edit if it is
 * absent, then calls trim after the lock is released, so adding a new URI can evict another entry
 * and delete its file. Both listener fields are read once into a local before the call, so a
 * concurrent reassignment cannot change them between the null check and the call. Reads return
 * placeholders rather than null, except getState.
 */
package com.mivorio.dev661033.app886180;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cached entries keyed by URI, least recently used first. The saver and loader use it off the
 * main thread, so every access holds the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With size 0, trim drops every unkept entry except the one used last.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile CacheServiceCallback.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int size;
    /**
     * The true argument selects access order: get and put both move an entry to the end, so the
     * iterator in trim starts at the least recently used entry. containsKey does not count as a
     * use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener listener) {
        this.size = size;
        this.deleteListener = listener;
    }

    public synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        // A missing URI gets a fresh blank item rather than null; a present URI returns the live
        // entry itself, so changes to its fields bypass the lock and trim.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.path : "";
    }

    public synchronized CacheItem.State getState(String uri) {
        CacheItem item = this.items.get(uri);
        // Unlike the other getters, a missing URI gives null here, which isReady treats as not
        // ready.
        return item != null ? item.state : null;
    }

    public synchronized String getName(String uri) {
        // containsKey leaves access order alone, so asking for a name does not make the entry
        // recent.
        return this.items.containsKey(uri) ? nameOf(uri) : "";
    }

    public synchronized boolean isReady(String uri) {
        return getState(uri) == CacheItem.State.READY;
    }

    public void setState(String uri, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = this.items.get(uri);
            // changed is computed before edit creates the entry, so the first state set on a new
            // URI always counts as a change, even to READY.
            changed = item == null || item.state != state;
            edit(uri).state = state;
        }
        // trim may evict other entries but never this one, because edit just made it the most
        // recently used.
        trim();
        CacheServiceCallback.StatusListener listener = this.statusListener;
        if (changed && listener != null) {
            // Only real changes are reported: setting DOWNLOADED twice notifies once.
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Two separately locked steps: another thread can see the new bytes before the new state.
     */
    public void setSizeAndState(String uri, int bytes, CacheItem.State state) {
        setBytes(uri, bytes);
        setState(uri, state);
    }

    public void setKeep(String uri, boolean keep) {
        synchronized (this) {
            edit(uri).keep = keep;
        }
        trim();
    }

    public void setBytes(String uri, int bytes) {
        synchronized (this) {
            edit(uri).bytes = bytes;
        }
        trim();
    }

    public void setPath(String uri, String path) {
        synchronized (this) {
            edit(uri).path = path;
        }
        trim();
    }

    /**
     * The folder downloads go to; it needs no Context.
     */
    public String getDirectory() {
        // Recomputed on every call; building the File does not create the folder.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A path in getDirectory() named after the URI's file, that no other entry uses.
     */
    public synchronized String createPath(String uri) {
        String name = nameOf(uri);
        // A URI with no path segment falls back to the name audio.
        name = name.length() > 0 ? name : "audio";
        String path = new File(getDirectory(), name).getPath();
        // Tries name, then 1_name, 2_name and so on. The URI's own current path does not count as
        // taken, so asking again for an entry already at its path returns that same path. Example:
        // x/a.mp3 holds dir/a.mp3, so y/a.mp3 gets dir/1_a.mp3.
        for (int i = 1; isUsedByOther(path, uri); i++) {
            path = new File(getDirectory(), i + "_" + name).getPath();
        }
        return path;
    }

    /**
     * Adds the other map's entries; on the same URI the other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> entries;
        synchronized (other) {
            // The other map is copied under its own lock and this map is filled under this lock,
            // so the two locks are never held together.
            entries = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : entries) {
                // The same CacheItem objects are put here, not copies, so both maps share them
                // afterwards. Each put also makes the merged entry the most recently used, keeping
                // the other map's order, so trim then drops this map's older entries first.
                this.items.put(item.uri, item);
            }
        }
        trim();
    }

    /**
     * Writes every entry to file as a JSON array, the one format of the cache files.
     */
    public void save(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            // Iterating values does not change access order, so saving leaves unchanged which
            // entry trim drops first.
            for (CacheItem item : this.items.values()) {
                array.put(new JSONObject().put("uri", item.uri).put("path", item.path).put("bytes", item.bytes)
                        .put("keep", item.keep).put("state", item.state.name()));
            }
        }
        // The JSON is built under the lock but written after it is released, so other threads can
        // use the map during the disk write.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    public static AudioCacheMap load(File file) throws IOException, JSONException {
        // The whole file is read into one array sized by its length, then decoded as UTF-8.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        // A loaded map always gets the default size and no delete listener, whatever size the
        // saved map had, because size is not stored in the file.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // Entries go in through edit in file order, so the first array element ends up least
            // recently used, as save wrote it. trim is not called, so a file with more entries
            // than the size still loads whole.
            CacheItem item = cacheMap.edit(entry.getString("uri"));
            item.path = entry.getString("path");
            item.bytes = entry.getInt("bytes");
            item.keep = entry.getBoolean("keep");
            // valueOf throws IllegalArgumentException for an unknown name; it is unchecked, so
            // callers see it outside the declared exceptions.
            item.state = CacheItem.State.valueOf(entry.getString("state"));
        }
        return cacheMap;
    }

    /**
     * Callers hold the lock. A new entry is put at the end and so becomes the most recently used;
     * an existing entry moves there because get counts as an access.
     */
    private CacheItem edit(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            this.items.put(uri, item);
        }
        return item;
    }

    /**
     * Callers hold the lock; this is a linear scan over every entry.
     */
    private boolean isUsedByOther(String path, String uri) {
        for (CacheItem item : this.items.values()) {
            if (!item.uri.equals(uri) && item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private static String nameOf(String uri) {
        // A null last segment becomes the empty string, so createPath and getName never see null.
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * While the map is over its size, drops its least recently used entries that are not kept,
     * sparing the one used last, and deletes their files.
     */
    private void trim() {
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<CacheItem> iterator = this.items.values().iterator();
            // The size check comes first on each round, so the loop stops as soon as enough
            // entries are gone. Example, size 2, entries kept, old, new with oldest first: kept is
            // skipped, old is removed, the size is now 2, and new stays.
            while (this.items.size() > this.size && iterator.hasNext()) {
                CacheItem item = iterator.next();
                // Because kept entries and the last entry are skipped, a map full of kept items
                // stays over its size.
                if (!item.keep && iterator.hasNext()) {
                    iterator.remove();
                    dropped.add(item);
                }
            }
        }
        // An evicted entry whose file is already gone is dropped without any listener call.
        for (CacheItem item : dropped) {
            File file = new File(item.path);
            if (file.exists()) {
                // The listener is told even when delete fails, with success false.
                boolean success = file.delete();
                DeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onDeleted(item.uri, item.path, success);
                }
            }
        }
    }
}
