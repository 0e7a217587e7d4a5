package net.galrevik.cityguide;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import net.galrevik.geonet.R;

/**
 * Foreground location service that keeps GPS tracking alive while the map is in the background.
 * Its notification takes the id of the activity's running notification, so only one shows.
 */
public class GPSService extends Service {
    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, getPackageName() + ".channel_id")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("GPS")
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, CityGuide.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        startForeground(14157, notification);
        return START_STICKY;
    }
}
