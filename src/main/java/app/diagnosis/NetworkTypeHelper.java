/*
 * Reports the kind of network the device is on, returning the value in cachedType when it is set
 * and otherwise asking ConnectivityManager about the active network.
 */
package app.diagnosis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.model.NetworkType;

public class NetworkTypeHelper {

    public static NetworkType cachedType;
    public static boolean vpnConnected;

    /**
     * 优先返回缓存的网络类型，否则重新判断
     */
    public static NetworkType getNetworkType(Context context) {
        // On a miss, the system is queried each time, and cachedType is not filled in.
        if (cachedType != null) {
            return cachedType;
        }
        return queryNetworkType(context);
    }

    /**
     * 重新判断网络类型
     */
    @SuppressWarnings("deprecation")
    public static NetworkType queryNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return NetworkType.NONE;
        }
        NetworkInfo net = manager.getActiveNetworkInfo();
        // Only a connected active network counts. Wi-Fi and mobile map to their own values and any
        // other type maps to UNKNOWN. No network, or one not yet connected, maps to NONE.
        if (net != null && net.isConnected()) {
            if (net.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            }
            if (net.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.MOBILE;
            }
            return NetworkType.UNKNOWN;
        }
        return NetworkType.NONE;
    }

}
