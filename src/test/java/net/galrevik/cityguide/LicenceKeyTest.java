package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A licence file with another first line fails; a plain key then asks to confirm the licence number. */
public class LicenceKeyTest extends StartedApp {
    @Test
    public void licenceWithAnotherHeaderAsksToConfirmTheNumber() throws Exception {
        LicenceTest.layOut("MIT CityGuide\nAB-12\nsigned\n", "AB12");
        start();
        assertTrue(trace().contains("OnReapplicate ~upddeviceid "));
        assertEquals("Program license will be reactivated!\r\n\r\nLicense Number confirmation required",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
