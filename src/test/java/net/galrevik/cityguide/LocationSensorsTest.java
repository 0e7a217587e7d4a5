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
        run("GPSOff");
        assertEquals(0, sensing());
        run("GPSOn");
        assertEquals(1, sensing());
        run("Compass 0");
        assertEquals(0, sensing());
    }
}
