/*
 * With background location still to be explained, the start binds the GPS service. Turning
 * tracking on then shows the settings dialog and the hint toast, and starts that same service,
 * whose start command posts the foreground notification. A later off and on pair adds only the
 * marker toasts that run puts after each command.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class LocationServiceTest extends LocationApp {
    @Test
    public void trackingRunsBoundServiceInForeground() {
        rationaleDue(BACKGROUND);
        start(null);
        String service = GPSService.class.getName();
        assertEquals(service, host().getNextStartedService().getComponent().getClassName()); // bound
        run("GPSOn");
        answer(true);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("in the System Location Settings for City Guide"));
        assertTrue(ShadowToast.showedToast(HINT));
        Intent started = host().getNextStartedService();
        assertEquals(service, started.getComponent().getClassName());
        // The service is built from the very intent the app started, so the notification counted
        // next comes from that start.
        Robolectric.buildService(GPSService.class, started).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        assertEquals(1, notifications.size());
        assertEquals("GPS", notifications.getNotification(14157).extras.getCharSequence("android.text"));
        int toasts = ShadowToast.shownToastCount();
        run("GPSOff");
        run("GPSOn");
        assertEquals(toasts + 2, ShadowToast.shownToastCount()); // the two commands' markers
    }
}
