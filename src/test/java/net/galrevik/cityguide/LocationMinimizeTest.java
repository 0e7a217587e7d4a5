/*
 * Checks that Minimize sends the task to the back and leaves location updates running, unless GPS
 * was last switched on with pause1, in which case minimizing removes them.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class LocationMinimizeTest extends LocationApp {
    @Test
    public void minimizeStopsTrackingAfterPause1() {
        start(FINE);
        run("GPSOn");
        run("Minimize");
        assertTrue(shadowOf(app).isTaskMovedToBack());
        assertTrue(tracking());
        run("GPSOn pause1");
        run("Minimize");
        assertFalse(tracking());
    }
}
