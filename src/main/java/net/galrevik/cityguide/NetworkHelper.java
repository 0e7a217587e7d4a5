package net.galrevik.cityguide;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The connection the engine is told about, and the version code of the installed package.
 */
final class NetworkHelper {
    // 0 with no connection or no ConnectivityManager, 1 for Wi-Fi, 2 for mobile data, 3 for any
    // other network.
    static int getNetworkType(ConnectivityManager manager) {
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 3;
    }

    // The engine takes the network type as its network state.
    static int getNetworkState(ConnectivityManager manager) {
        return getNetworkType(manager);
    }

    static int getVersionCode(PackageInfo packageInfo) {
        return packageInfo.versionCode;
    }
}
