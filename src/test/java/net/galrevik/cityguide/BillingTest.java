/*
 * Each test cold-starts the app with the billing log file in place, sends "buymap" or "Payment"
 * commands or hands purchases straight to a new BillingManager, then waits for the matching
 * OnReapplicate or OnSetToken line in the trace and checks the log. Purchases are signed with one
 * RSA key pair made for the class, so the public key from testKey verifies them and any other key
 * does not.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.billing.BillingManager;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** "buymap" commands, the purchase report and the payment answers; the billing log is on (log/billing.txt made before the cold start). */
public class BillingTest extends StartedApp {
    /**
     * Made once per class load and shared by purchase and testKey, so every signature matches
     * testKey's public key.
     */
    static final KeyPair KEYS = keys();

    /**
     * Checked exceptions are rethrown unchecked because this runs in a static initializer.
     */
    static KeyPair keys() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void begin() throws Exception {
        // The parent folder is made first because createNewFile does not create missing folders.
        new File(dataDir(), "log").mkdirs();
        new File(dataDir(), "log/billing.txt").createNewFile();
        start();
    }

    static String log() throws Exception {
        // The whole log is read again on each call, so a later check sees everything logged so
        // far.
        return new String(Files.readAllBytes(new File(dataDir(), "log/billing.txt").toPath()), "UTF-8");
    }

    void answered(String regex) {
        // With (?s), .* spans newlines, so the regex must match one whole line that has a newline
        // before and after it; for example "OnReapplicate \\* \\d+ 60" matches "...\nOnReapplicate
        // * 123 60\n...".
        until(() -> trace().matches("(?s).*\\n" + regex + "\\n.*"));
    }

    // A purchase signed with the test's key; "tampered" changes the order after signing.
    static Purchase purchase(String sku, String more, boolean tampered) throws Exception {
        // For sku "gold" and an empty more, this gives
        // {"orderId":"o-gold","productId":"gold","purchaseToken":"t"}; more is put just before the
        // closing brace, so it must start with a comma.
        String json = "{\"orderId\":\"o-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"t\"" + more + "}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // The signature covers the original text, so turning "o-silver" into "x-silver" makes it
        // fail to verify; replace changes every "o-" in the text, including any in more.
        return new Purchase(tampered ? json.replace("o-", "x-") : json, signature);
    }

    // A new BillingManager (its setup fails: "*" 60) is handed the purchases as the store would.
    static void report(String key, boolean subs, Purchase... purchases) {
        // A response code of OK makes the manager go through the purchase list.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        new BillingManager(CityGuide.instance, key, 0, subs).onPurchasesUpdated(ok, Arrays.asList(purchases));
    }

    static String testKey() {
        // getEncoded gives the public key in X.509 form, Base64-encoded here in the same shape
        // report takes as its key.
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    @Test
    public void restoreQueriesTheStoreAndAnswersUnpaid() throws Exception {
        begin();
        engine("buymap restore");
        answered("OnReapplicate \\* \\d+ 60");
        assertTrue(log().contains("command: buymap restore"));
        // The log records both the command and the setup result.
        assertTrue(log().contains("Setup finished: 3"));
    }

    @Test
    public void purchaseNeedsANetworkAndReusesTheManagerUntilDestroy() throws Exception {
        begin();
        engine("buymap details a;b");
        answered("OnReapplicate \\* \\d+ 60");
        // The details request is logged with the item list as written, "a;b".
        assertTrue(log().contains("Alert I[3] null:a;b"));
        ConnectivityManager cm = (ConnectivityManager) CityGuide.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getNetworkType returns 0, and that 0 shows up in GetLPN 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        run("buymap gold:7");
        assertTrue(ShadowToast.showedToast("No Internet \u0421onnection!"));
        assertTrue(trace().contains("GetLPN 0"));
        assertFalse(trace().contains("OnReapplicate gold"));

        // A connected Wi-Fi network, which getNetworkType reports as 1.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        engine("buymap gold:7");
        // the connected manager asks the store at once (unreachable: -1 * 10), showing the spinner meanwhile
        answered("OnReapplicate gold:7 \\d+ -10");
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertNotNull(spinner.findViewById(net.galrevik.geonet.R.id.progresser));
        // By the time the answer arrives, the spinner is already closed.
        assertFalse(spinner.isShowing());

        start(); // commands still go to the cold start's activity; this later one is destroyed
        controller.destroy();
        engine("buymap gold:7");
        // After the destroy, the same command gets 60 again instead of -10.
        answered("OnReapplicate gold:7 \\d+ 60");
    }

    @Test
    public void reportHasOnlyVerifiedPurchasesAndAcknowledgesThem() throws Exception {
        begin();
        // Only gold is reported: silver was tampered with after signing, so its signature fails.
        report(testKey(), false, purchase("gold", ",\"acknowledged\":false", false), purchase("silver", "", true));
        answered("OnReapplicate gold \\d+ 1");
        assertTrue(log().contains("Alert F[-1] gold:o-gold"));
    }

    @Test
    public void subscriptionsGetTimesAndNothingVerifiedIsAStar() throws Exception {
        begin();
        report(testKey(), true, purchase("plan", ",\"purchaseTime\":12345678,\"acknowledged\":true", false),
                purchase("wait", ",\"purchaseState\":4", false));
        // purchaseTime 12345678 shows up as plan:12345, with the last three digits dropped, and
        // "wait", with purchaseState 4, is left out.
        answered("OnReapplicate plan:12345 \\d+ 1");
        assertTrue(log().contains("Acknowledged already plan:o-plan"));

        // The app's own key comes from the private static getKeyData; a purchase signed with the
        // test key fails against it, so the answer is '*'.
        Method appKey = CityGuide.BuildFlags.class.getDeclaredMethod("getKeyData");
        appKey.setAccessible(true);
        report((String) appKey.invoke(null), false, purchase("gold", "", false));
        answered("OnReapplicate \\* \\d+ 1");
    }

    @Test
    public void malformedPaymentAnswersMinusTwo() throws Exception {
        begin();
        // This text has two '|' fields instead of the question, label and token seen in
        // BillingPaymentTest, and the answer is -2 with '*' as the token.
        engine("Payment Pay?|s44");
        answered("OnSetToken 192 -2 \\*");
    }
}
