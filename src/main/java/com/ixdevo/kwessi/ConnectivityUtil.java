package com.ixdevo.kwessi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network state, for callers that hold no Context. */
final class ConnectivityUtil {
    private ConnectivityUtil() {
    }

    /** An active network that is connected or connecting. */
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** The application comes from ActivityThread.currentApplication(), a hidden API reached by reflection. */
    private static NetworkInfo activeNetwork() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager.getActiveNetworkInfo();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
