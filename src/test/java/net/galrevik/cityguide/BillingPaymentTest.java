/*
 * Each payment command is sent to the running app and checked by what the user sees: a toast, a
 * confirmation dialog whose positive button answers the engine, and a browser intent for the 3-D
 * Secure page.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Payments: the engine's toasts, its question to the user and the bank's 3-D Secure page. */
public class BillingPaymentTest extends StartedApp {
    @Test
    public void paymentsToastAskTheUserAndOpenTheBankPage() {
        start();
        run("PaymentOK");
        assertTrue(ShadowToast.showedToast("Payment successfull"));
        run("PaymentERR");
        assertTrue(ShadowToast.showedToast("Payment canceled"));
        // The question is the part before the first '|', and the token s42 at the end comes back
        // in the answer.
        run("Payment Pay 5 EUR?|Pay|s42");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pay 5 EUR?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming answers the engine with OnSetToken 192 -1 and the token from the command.
        until(() -> trace().contains("OnSetToken 192 -1 s42\n"));
        run("3DSecure https://acs.example/3ds?id=1");
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://acs.example/3ds?id=1", page.getDataString());
    }
}
