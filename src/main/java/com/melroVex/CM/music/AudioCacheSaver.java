/*
 * Writes a cache map that is already registered, running as a foreground service. Each start shows
 * the sync notification before the superclass queues the request. The worker then looks up the map
 * by filename, checks for a stop and writes the file, and one broadcast reports how it ended.
 */
package com.melroVex.CM.music;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache gives for EXTRA_FILENAME to that file and
 * broadcasts the outcome with the request's extras. Started with startForegroundService.
 */
public class AudioCacheSaver extends BroadcastingService {
    /**
     * Shared with AudioCacheUpdater, so both services post under the same id and one notification
     * replaces the other.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification a cache-writing service shows while it runs in the foreground. */
    static Notification getForegroundNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued; a service started with
        // startForegroundService must call startForeground promptly or the system stops it.
        startForeground(NOTIFICATION_ID, getForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // No map is registered under this filename, so there is nothing to save; this is reported
        // as ERROR, not FILE_NOT_FOUND.
        if (map == null) {
            broadcast("ERROR", intent);
            return;
        }
        if (cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        try {
            map.write(this, filename);
        } catch (IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        broadcast("SAVED", intent);
    }
}
