/*
 * When binding to the GPS service fails, turning tracking on still asks for permissions with code
 * 1, and tracking runs once they are granted; but no service starts, and neither the settings
 * dialog nor the hint toast appears.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.junit.Test;
import org.robolectric.shadows.*;

public class LocationUnboundTest extends LocationApp {
    @Test
    public void failedBindLeavesServiceOut() {
        host().declareComponentUnbindable(new ComponentName("net.galrevik.geonet", GPSService.class.getName()));
        rationaleDue(FINE, BACKGROUND);
        start(null);
        run("GPSOn");
        assertEquals(1, shadowOf(app).getLastRequestedPermission().requestCode);
        answer(true);
        assertTrue(tracking());
        assertNull(host().getNextStartedService());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ShadowToast.showedToast(HINT));
    }
}
