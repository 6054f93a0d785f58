/*
 * Declares what a client can do with the audio cache: change one item's progress, state or pin
 * flag, read an item, ask whether a file is cached or downloaded, look up paths and the cache
 * folder, and start, queue or delete a download.
 */
package com.melroVex.CM.music;

import android.app.PendingIntent;

/**
 * What a bound client uses of AudioCacheService.
 */
public interface AudioCacheApi {
    void setProgress(String key, int progress);

    void updateItem(String key, int progress, CacheItem.State state);

    void setItemState(String key, CacheItem.State state);

    CacheItem getItem(String key);

    boolean isDownloaded(String filename);

    boolean isCached(String filename);

    String getCachePath(String filename);

    String getFilePath(String filename);

    String getCacheDirectory();

    void setPinned(String key, boolean flag);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String key);

    boolean deleteCached(String key);
}
