/*
 * With a null ANDROID_ID, setting up the activity shows the device id error with a single Exit
 * button and leaves the app exiting.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

public class SystemStartErrorTest extends StartedApp {
    @Test
    public void startWithoutDeviceIdShowsItsErrorWithExit() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // Built directly rather than through start(), which would put an ANDROID_ID back before
        // the activity starts.
        app = Robolectric.buildActivity(CityGuide.class).setup().get();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing() && CityGuide.isExiting());
        assertEquals(app.getString(net.galrevik.geonet.R.string.deviceid_error) + " Exit",
                shadowOf(error).getMessage() + " " + error.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    }
}
