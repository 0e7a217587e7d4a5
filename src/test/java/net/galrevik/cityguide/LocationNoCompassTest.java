/*
 * With a .nocompass file in the data directory before the cold start, the compass and GPS commands
 * register no sensor listener and send no heading to the engine.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class LocationNoCompassTest extends LocationApp {
    @Test
    public void noCompassFileLeavesCompassOut() throws Exception {
        new File(dataDir(), ".nocompass").createNewFile();
        start(FINE, 1, 2);
        run("Compass 200");
        run("GPSOn");
        assertEquals(0, sensing());
        assertFalse(trace().contains("OnNativeDevCompasLean"));
    }
}
