/*
 * Mirrors the last connectivity broadcast into a static volatile flag that any thread can read
 * without a Context.
 */
package com.melroVex.CM.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the app's connectivity: declared in the manifest for the system's connectivity broadcast,
 * online until one says there is no connectivity, and again when one says there is.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean online = true;

    public static boolean isOnline() {
        return online;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without EXTRA_NO_CONNECTIVITY reads as false, which sets the flag back to
        // online.
        online = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
