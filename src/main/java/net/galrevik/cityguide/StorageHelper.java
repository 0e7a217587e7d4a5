package net.galrevik.cityguide;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Storage roots and their space, the UTF-16 settings files, and the motion sensors the compass
 * reads.
 */
final class StorageHelper {
    // One root for each external files dir, such as "storage/emulated/0": the part before
    // "/Android/data/", without the leading '/'.
    static String[] getExternalStorageRoots(Context context) {
        ArrayList<String> roots = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                String path = dir.getAbsolutePath();
                int end = path.indexOf("/Android/data/");
                roots.add(path.substring(1, end > 0 ? end : path.length()));
            }
        }
        return roots.toArray(new String[0]);
    }

    // Fills CityGuide.mapDirs with the roots, each ending in '/', and lists the data dir and
    // then the roots, one a line.
    static String describeStorage(Context context, String dataDir) {
        String[] roots = getExternalStorageRoots(context);
        StringBuilder text = new StringBuilder(dataDir);
        CityGuide.mapDirs = new String[roots.length];
        for (int i = 0; i < roots.length; i++) {
            CityGuide.mapDirs[i] = File.separator + roots[i] + File.separator;
            text.append('\n').append(CityGuide.mapDirs[i]);
        }
        return text.toString();
    }

    static BufferedReader openUtf16Reader(String path) throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_16));
    }

    static BufferedWriter openUtf16Writer(String path) throws IOException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_16));
    }

    // Registers the listener for the accelerometer and the magnetic field; true only when both
    // are registered.
    static boolean registerMotionSensors(SensorManager manager, SensorEventListener listener, int rateUs) {
        if (manager == null) {
            return false;
        }
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticField = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null && magneticField != null
                && manager.registerListener(listener, accelerometer, rateUs)
                && manager.registerListener(listener, magneticField, rateUs)) {
            return true;
        }
        manager.unregisterListener(listener);
        return false;
    }

    static long getAvailableSpace(String path) {
        return new File(path).getUsableSpace();
    }

    static long getTotalSpace(String path) {
        return new File(path).getTotalSpace();
    }
}
