package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class LocationSensorsTest extends LocationApp {
    @Test
    public void sensorsFollowTrackingAndFallBack() {
        start(FINE, 1, 2, 3);
        run("Compass 200");
        assertEquals(0, sensing());
        run("GPSOn");
        assertEquals(1, sensing());
        controller.pause().stop();
        assertEquals(0, sensing());
        controller.restart();
        assertEquals(1, sensing());
        controller.resume();
        // No readings came: the legacy orientation sensor takes over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        sense(3, 45, 10, 0);
        assertTrue(calls().matches("(?s).*OnNativeDevCompasLean [0-9.]+ 10\n"));
        // Turned clockwise past north a quarter at a time, and on to east: the heading is about 90, not 450.
        // Each heading is held past the app's 200-reading window, so the framework's own time-based
        // smoothing of the legacy sensor has settled in the readings that the last mean holds.
        for (int heading : new int[] {90, 180, 270, 0, 90}) {
            for (int i = 0; i < 300; i++) {
                sense(3, heading, 10, 0);
            }
        }
        String[] last = calls().substring(calls().lastIndexOf("OnNativeDevCompasLean")).split(" ");
        assertEquals(90, Double.parseDouble(last[1]), 5);
        run("GPSOff");
        assertEquals(0, sensing());
        run("GPSOn");
        assertEquals(1, sensing());
        run("Compass 0");
        assertEquals(0, sensing());
    }
}
