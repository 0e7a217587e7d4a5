package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import org.junit.Test;

/**
 * Starts with log/gps.txt present and no location permission, then delivers GPSOn as a shared
 * command and grants the permission request. It feeds one gps fix and turns GPS off. It then
 * checks the engine's OnNativeGPS lines, that location updates have stopped, and the On, fix and
 * Off lines in the log.
 */
public class LocationGpsTest extends LocationApp {
    @Test
    public void gpsOnAsksThenReportsAndLogsFixes() throws Exception {
        // Called for its side effect of creating the log before the cold start.
        gpsLog();
        start(null);
        // Another app's command, which the engine hands back to the app.
        controller.newIntent(new Intent(Intent.ACTION_SEND)
                .setType("vnd.android.cursor.item/vnd.net.galrevik.cityguide.cmd").putExtra(Intent.EXTRA_TEXT, "GPSOn"));
        until(() -> shadowOf(app).getLastRequestedPermission() != null);
        assertEquals(1, shadowOf(app).getLastRequestedPermission().requestCode);
        answer(true);
        Location fix = at("gps", 59.9, 10.7, 1);
        fix.setAccuracy(40);
        fix.setSpeed(3);
        fix.setBearing(90);
        fix.setAltitude(12);
        fix(fix);
        run("GPSOff");
        String line = "OnNativeGPS 59.9 10.7 90 3 0 6 0 0 12 286\n";
        // Before the fix the engine gets a line with -1 in the sixth field, and the fix itself is
        // sent twice in a row.
        assertTrue(calls().contains("OnNativeGPS 0 0 0 0 0 -1 0 0 -1000 0\n" + line + line));
        // GPSOff leaves a line with -2 in that same field.
        assertTrue(trace().contains("OnNativeGPS 0 0 0 0 0 -2 0 0 -1000 0\n"));
        assertFalse(tracking());
        line = " 59.90000:10.70000 6 alt=12 spd=3.0 dir=90\r\n";
        // (?s) lets .* cross line ends; each fix is logged twice, between the On and the Off
        // lines.
        assertTrue(gpsLog().matches("(?s).* On\r\n.*" + line + ".*" + line + ".* Off\r\n"));
    }
}
