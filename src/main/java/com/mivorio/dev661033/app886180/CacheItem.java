/*
 * A mutable record with public fields. AudioCacheMap changes them under its lock, but any holder
 * of an item can read or change them directly.
 */
package com.mivorio.dev661033.app886180;

/**
 * One entry of an AudioCacheMap: the audio at uri, cached at path.
 */
public class CacheItem {
    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String uri;
    /**
     * Starts empty rather than null, so isUsedByOther can call equals on it.
     */
    public String path = "";
    public int bytes;
    public boolean keep;
    /**
     * READY is an entry at rest.
     */
    public State state = State.READY;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * What stands for a missing entry: blank, never null.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
