/*
 * Base for the location tests. start(permission, types) grants permissions before a cold start,
 * then enables the network provider and adds the chosen sensors. It must run first, because gps
 * and sensors are only set there. Tests then push fixes, permission answers and sensor events
 * through Robolectric shadows, and inspect listeners and trace counts. fix() and answer() idle the
 * main looper, so whatever the app posted has run before the test checks the result.
 */
package net.galrevik.cityguide;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;

// Commands act on the activity that built the command loop (the cold start's): one test a class.
abstract class LocationApp extends StartedApp {
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    static final String HINT = "Use <> in the system location settings for City Guide";
    /**
     * Both are set by start(permission, ...) and stay null before it.
     */
    LocationManager gps;
    SensorManager sensors;

    static ShadowApplication host() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Makes the package manager report, for each permission named, that a rationale should be
     * shown.
     */
    static void rationaleDue(String... permissions) {
        for (String permission : permissions) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, true);
        }
    }

    // log/gps.txt, made when missing: the app logs fixes only when it is there at the cold start.
    static String gpsLog() throws IOException {
        File log = new File(dataDir(), "log/gps.txt");
        log.getParentFile().mkdirs();
        log.createNewFile();
        // Reads the whole log, decoded with the platform default charset.
        return new String(Files.readAllBytes(log.toPath()));
    }

    // Sensor types: 1 accelerometer, 2 magnetic field, 3 orientation.
    void start(String permission, int... sensorTypes) {
        // Network state is granted alongside the chosen permission, before start(), so the cold
        // start sees both.
        host().grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, permission);
        start();
        gps = app.getSystemService(LocationManager.class);
        shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        sensors = app.getSystemService(SensorManager.class);
        for (int type : sensorTypes) {
            // Each listed type gets its own sensor, which the default-sensor lookup in sense()
            // then finds.
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
    }

    void answer(boolean granted) {
        // On a grant, FINE is granted before the result arrives, so a permission check made while
        // handling it agrees; the result carries request code 1, with 0 for granted and -1 for
        // denied.
        host().grantPermissions(granted ? FINE : "");
        app.onRequestPermissionsResult(1, new String[] {FINE}, new int[] {granted ? 0 : -1});
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The network provider gives at most one fix a second.
    static Location at(String provider, double latitude, double longitude, int second) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Only the elapsed time is set: second 3 becomes 3,000,000,000 ns.
        location.setElapsedRealtimeNanos(second * 1000000000L);
        return location;
    }

    void fix(Location location) {
        shadowOf(gps).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void sense(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        // The event goes straight to the registered listeners, and the main looper is not idled.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setValues(values)
                .setSensor(sensor).setTimestamp(System.nanoTime()).build(), sensor);
    }

    boolean tracking() {
        // True while any location update listener is registered with the manager.
        return !shadowOf(gps).getLocationUpdateListeners().isEmpty();
    }

    int sensing() {
        return shadowOf(sensors).getListeners().size();
    }

    int count(String text) {
        // The text is a regular expression, and limit -1 keeps trailing empty pieces, so a match
        // at the very end still counts: the piece count minus one is the number of matches.
        return trace().split(text, -1).length - 1;
    }
}
