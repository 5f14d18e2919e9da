/*
 * Answers questions about the active network through ConnectivityManager, fetching the NetworkInfo
 * anew on each call. A missing service or no active network reads as not connected, type -1 and
 * not roaming.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Null when the service is missing or no network is active.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * @param wifiOnly whether only a Wi-Fi connection counts
     * @return true if the active network is connected (and is Wi-Fi when wifiOnly is set)
     */
    public static boolean isNetworkAvailable(Context context, boolean wifiOnly) {
        NetworkInfo info = activeNetwork(context);
        // With wifiOnly set, a connected mobile network gives false; without it any connected type
        // counts.
        return info != null && info.isConnected()
                && (!wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /** @return the ConnectivityManager type of the active network, or -1 without one */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? -1 : info.getType();
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isRoaming();
    }
}
