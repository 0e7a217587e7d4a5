package net.galrevik.cityguide;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Starts GPSService in the foreground when tracking begins.
 */
final class LocationHelper {
    static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, GPSService.class));
    }
}
