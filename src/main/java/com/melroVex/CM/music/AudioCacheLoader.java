package com.melroVex.CM.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map, registers it with
 * AudioCacheService.putCache and broadcasts the outcome with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.example.CM.music.AudioCacheLoader.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        } catch (IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        if (cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        AudioCacheService.putCache(filename, map);
        broadcast("LOADED", intent);
    }

    private void broadcast(String outcome, Intent request) {
        Intent intent = new Intent(BROADCAST + outcome).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is stopped ends CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
