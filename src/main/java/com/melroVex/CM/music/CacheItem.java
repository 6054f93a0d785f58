/*
 * A mutable record of one cache entry. AudioCacheMap reads and writes its fields only under the
 * map's lock, and it hands out copies when merging.
 */
package com.melroVex.CM.music;

/**
 * One audio item of the cache, keyed by its URL.
 */
public class CacheItem {
    public enum State {
        /** known, not downloaded */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String path = "";
    public int progress;
    public boolean pinned;
    public State state = State.READY;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * A copy of each field, used by mergeFrom so two maps never share an item object.
     */
    CacheItem(CacheItem other) {
        this(other.key);
        path = other.path;
        progress = other.progress;
        pinned = other.pinned;
        state = other.state;
    }

    /** What getItem gives for an unknown key. */
    public static CacheItem empty() {
        // A new object on each call, so a caller that changes it affects nothing else.
        return new CacheItem("");
    }
}
