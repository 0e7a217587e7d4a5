/*
 * Lays out a two-line licence file and a "tmp" key, then checks that the cold start reports a
 * device id update and shows the reactivation notice alone. A second start must show no further
 * dialog.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A licence file without its last line fails; a "tmp" key then gives the reactivation notice once. */
public class LicenceTmpTest extends StartedApp {
    @Test
    public void licenceWithoutItsLastLineIsReactivatedOnce() throws Exception {
        // Only two lines, where LicenceKeyTest's layout has a third, signature line.
        LicenceKeyTest.layOut("MIT City Guide\ntmp-1\n", "tmp1");
        start();
        assertTrue(trace().contains("OnReapplicate ~upddeviceid "));
        assertEquals("Program license will be reactivated!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The dialog count taken before the second start shows that the notice is not raised
        // again.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
