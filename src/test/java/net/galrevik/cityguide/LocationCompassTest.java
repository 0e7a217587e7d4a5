/*
 * Adds an accelerometer and a magnetic sensor, then turns the compass and GPS on. One pair of
 * readings must give the engine a heading and a tilt, while a reading after RunGC gives none.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;

import org.junit.Test;

public class LocationCompassTest extends LocationApp {
    @Test
    public void readingsReachEngineExceptAfterRunGc() {
        start(FINE, 1, 2);
        run("Compass 200");
        run("GPSOn");
        // Top edge raised by asin(0.6), heading east.
        sense(1, 0, 3, 4);
        sense(2, -30, -30, -40);
        // 36.8699 degrees comes from 3/5 = 0.6, the (0, 3, 4) gravity vector having length 5.
        assertTrue(calls().endsWith("OnNativeDevCompasLean 90 36.8699\n"));
        run("RunGC");
        // Only the trace after this mark is searched, since the earlier reading is already in it.
        int mark = trace().length();
        sense(2, 30, 0, -40);
        assertFalse(trace().substring(mark).contains("OnNativeDevCompasLean"));
    }
}
