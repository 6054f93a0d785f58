/*
 * Uses the registered map when there is one; otherwise it reads the file into a fresh map. The
 * changes and the write share one try, so a failed read or a failed write both end in ERROR, and a
 * stop is checked only before anything changes.
 */
package com.melroVex.CM.music;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is no longer current: the key gets its path, is
 * pinned and DOWNLOADED, and the file is written. Broadcasts the outcome with the request's extras.
 */
public class AudioCacheUpdater extends BroadcastingService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.getForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The filename comes from EXTRA_AUDIO_CACHE_FILENAME, not from EXTRA_FILENAME as in the
        // loader and saver.
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra("com.example.CM.music.extra.PATH");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null) {
                // A file never saved yet starts empty.
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                try {
                    map.read(this, filename);
                } catch (FileNotFoundException e) {
                }
            }
            if (cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            // Pinning keeps the entry out of trim, so later additions cannot evict a finished
            // download; setState comes last, so a listener sees the path and pin already set.
            map.setCachePath(key, path);
            map.setPinned(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            // A fresh map is written but never registered with AudioCacheService, so only the file
            // carries the change.
            map.write(this, filename);
        } catch (IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        broadcast("SAVED", intent);
    }
}
