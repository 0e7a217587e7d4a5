/*
 * With a rationale due for fine location, GPSOn shows a rationale dialog instead of asking, and
 * clicking its neutral button sends the request with code 1. A second GPSOn while that request is
 * pending neither asks again nor shows another dialog. A refusal then brings the "GPS is not
 * permitted" toast and leaves no location updates.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.*;

public class LocationRefusedTest extends LocationApp {
    @Test
    public void refusedAfterOneRationaleAndRequest() {
        rationaleDue(FINE);
        start(null);
        run("GPSOn");
        ShadowActivity activity = shadowOf(app);
        assertNull(activity.getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        // -3 is AlertDialog.BUTTON_NEUTRAL.
        rationale.getButton(-3).performClick();
        until(() -> activity.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        run("GPSOn");
        // assertSame proves that no new request was made: the pending one is still the last.
        assertSame(request, activity.getLastRequestedPermission());
        assertSame(rationale, ShadowAlertDialog.getLatestAlertDialog());
        answer(false);
        assertTrue(ShadowToast.showedToast("GPS is not permitted"));
        assertFalse(tracking());
    }
}
