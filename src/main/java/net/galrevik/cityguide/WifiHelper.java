package net.galrevik.cityguide;

import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;

import net.galrevik.geonet.R;

/**
 * Switches Wi-Fi for reading the hardware address, and finds the data folder when the app has no
 * external files dir.
 */
final class WifiHelper {
    static boolean setWifiEnabled(WifiManager wifiManager, boolean enabled) {
        return wifiManager.setWifiEnabled(enabled);
    }

    // The app's folder at the root of the shared storage, made when missing; null when no storage
    // is mounted or the folder cannot be made.
    static String getStorageAppDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), CityGuide.instance.getString(R.string.app_name));
        return dir.isDirectory() || dir.mkdirs() ? dir.getAbsolutePath() : null;
    }
}
