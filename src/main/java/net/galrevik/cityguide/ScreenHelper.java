package net.galrevik.cityguide;

import android.app.Activity;
import android.os.Build;

/**
 * Keeps the map below the status bar.
 */
final class ScreenHelper {
    // From Android 15 on, the window of an app that targets it draws under the status bar, so the
    // content is padded by the bar's height there.
    static void setStatusBarHeight(Activity activity, int px) {
        if (Build.VERSION.SDK_INT >= 35 && activity.getApplicationInfo().targetSdkVersion >= 35) {
            activity.findViewById(android.R.id.content).setPadding(0, px, 0, 0);
        }
    }
}
