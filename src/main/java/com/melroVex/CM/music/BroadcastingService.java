/*
 * Gives each worker an action prefix built from its name, plus a volatile cancelled flag.
 * onDestroy sets the flag on the main thread while onHandleIntent may still be running on the
 * worker thread, and subclasses check it between steps.
 */
package com.melroVex.CM.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The cache's worker services: each request ends in a local broadcast that carries all the
 * request's extras, and a service stopped before its work is done is cancelled.
 */
abstract class BroadcastingService extends IntentService {
    private final String broadcastPrefix;
    volatile boolean cancelled;

    BroadcastingService(String name) {
        super(name);
        // For FileDownloader, the PROGRESS action ends in FileDownloader.broadcast.PROGRESS.
        broadcastPrefix = "com.example.CM.music." + name + ".broadcast.";
    }

    final void broadcast(String outcome, Intent request) {
        broadcast(new Intent(), outcome, request);
    }

    /** Broadcasts intent, with its own extras and the request's, as the given outcome. */
    final void broadcast(Intent intent, String outcome, Intent request) {
        // The request's extras are copied in after the intent's own, so a request extra with the
        // same key overwrites an outcome extra.
        intent.setAction(broadcastPrefix + outcome).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
