/*
 * Only a nested listener type; the outer interface declares no methods of its own.
 */
package com.mivorio.dev661033.app886180;

/**
 * Implemented by AudioCacheService; its StatusListener hears each state change of a cache entry.
 */
public interface CacheServiceCallback {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.State state);
    }
}
