/*
 * Answers whether the active network is connected. It reaches the connectivity service through the
 * current application, which it finds by reflection, and answers false whenever any step yields
 * nothing.
 */
package com.solrorix.tilawahbelajar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up, for the download cache.
 */
public final class ConnectionChecker {

    private ConnectionChecker() {
    }

    /**
     * True while the active network is connected. The callers hand over no context, so the
     * process's application is asked for the connectivity service; without one it is false.
     */
    public static boolean isAvailable() {
        Context context;
        try {
            // Any exception from looking up or calling currentApplication makes the answer false,
            // as no connection.
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return false;
        }
        ConnectivityManager manager = context != null ?
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that exists but is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
