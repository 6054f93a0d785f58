/*
 * A single callback that AudioCacheMap.setState calls only when an item's state really changes,
 * with the key and the new state.
 */
package com.melroVex.CM.music;

/**
 * Told each change of a cache item's state.
 */
public interface AudioCacheListener {
    void onStateChanged(String key, CacheItem.State state);
}
