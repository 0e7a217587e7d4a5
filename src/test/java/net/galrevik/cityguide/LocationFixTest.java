/*
 * Feeds alternating network and gps fixes after GPSOn and counts the engine's OnNativeGPS lines.
 * Network fixes are passed on until a gps fix arrives, and the later network fix is dropped. A gps
 * accuracy of 500 is sent as 50, while an accuracy of 1 stays 1.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Test;

public class LocationFixTest extends LocationApp {
    @Test
    public void networkUntilGpsFixAndAccuracyClamped() {
        start(FINE);
        run("GPSOn");
        fix(at("network", 1, 2, 1));
        fix(at("network", 3, 4, 3));
        Location fine = at("gps", 5, 6, 4);
        fine.setAccuracy(1);
        fix(fine);
        fix(at("network", 7, 8, 6));
        fine = at("gps", 9, 10, 7);
        fine.setAccuracy(500);
        fix(fine);
        // The first network fix is sent twice and the second once; the last field reads 7 for
        // network fixes and 6 for gps ones.
        assertEquals(2, count("OnNativeGPS 1 2 0 0 0 0 0 0 -1000 7\n"));
        assertEquals(1, count("OnNativeGPS 3 4 0 0 0 0 0 0 -1000 7\n"));
        assertEquals(1, count("OnNativeGPS 5 6 0 0 0 1 0 0 -1000 6\n"));
        assertEquals(0, count("OnNativeGPS 7 8 "));
        assertEquals(1, count("OnNativeGPS 9 10 0 0 0 50 0 0 -1000 6\n"));
    }
}
