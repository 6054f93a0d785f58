/*
 * Loads a saved cache map on the IntentService worker thread. The map is handed to
 * AudioCacheService only when the read fully succeeds and the service was not stopped meanwhile.
 * Every outcome is a broadcast suffix that receivers match.
 */
package com.melroVex.CM.music;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map, registers it with
 * AudioCacheService.putCache and broadcasts the outcome with the request's extras.
 */
public class AudioCacheLoader extends BroadcastingService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map has no delete listener, so if read trims items, their files are deleted without
        // anyone being told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try {
            map.read(this, filename);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        } catch (IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        // Checked only after the read finishes, so a stop during reading still costs the full
        // read, but the map is never registered.
        if (cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        AudioCacheService.putCache(filename, map);
        broadcast("LOADED", intent);
    }
}
