/*
 * With fine location granted but the GPS provider off, turning tracking on opens the location
 * settings, toasts the error and writes it to the GPS log; a second off and on pair opens the
 * settings no more.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LocationSettingsTest extends LocationApp {
    @Test
    public void deviceGpsOffOpensSettingsOnce() throws Exception {
        gpsLog();
        start(FINE);
        shadowOf(gps).setProviderEnabled("gps", false);
        run("GPSOn");
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", host().getNextStartedActivity().getAction());
        assertTrue(ShadowToast.showedToast("GPS error: \nGPS: disabled"));
        assertTrue(gpsLog().contains("A-GPS is On:\r\nGPS: disabled\r\n"));
        run("GPSOff");
        run("GPSOn");
        assertNull(host().getNextStartedActivity());
    }
}
