/*
 * Reports whether the active network is connected, through a static Context that must be set
 * before the first call.
 */
package com.mivorio.dev661033.app886180;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * The application context, handed in by AudioCacheService.onCreate.
     */
    static Context context;

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false; the tests force this by setting the active network info
        // to null.
        return info != null && info.isConnected();
    }
}
