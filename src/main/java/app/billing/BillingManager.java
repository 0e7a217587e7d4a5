/*
 * Wraps a Play Billing client for one SKU type, in-app or subscription, chosen at construction,
 * and reports each outcome to CityGuide.OnReapplicate as a text, a Unix-seconds timestamp and a
 * result code. The current request lives in CityGuide's static buyMapCommand and buyMapDetail
 * fields, which launchPurchase, queryStoreDetails and finishRequest read and clear. Work that
 * needs the service goes through runWhenConnected, which reconnects when the connected flag is
 * false. Purchases reach onPurchasesUpdated either from the library after a billing flow or
 * directly from queryPurchases; there each is signature-checked, acknowledged if needed and
 * reported. Failures go through finishRequest, which also re-enables input.
 */
package app.billing;

import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import net.galrevik.cityguide.CityGuide;

public class BillingManager implements
        PurchasesUpdatedListener {
    /**
     * Built in the constructor with this object as purchases listener; disconnect ends the
     * connection and drops the reference.
     */
    private BillingClient billingClient;
    /**
     * SUBS or INAPP for the manager's whole life; it selects the query type and whether purchase
     * times are added to reports.
     */
    private String skuType;
    /**
     * Pending query mode read when the queued query runs: 0 means none, 2577 means store details,
     * any other value queries purchases, and 2 additionally sends "~updlics".
     */
    private int action;
    private CityGuide guide;
    /**
     * Base64 key handed to SignatureVerifier for every purchase SKU.
     */
    private final String publicKey;
    /**
     * Static "sku:orderId" of the purchase being acknowledged; used only in log text and cleared
     * once acknowledged or found already acknowledged.
     */
    private static String pendingPurchase;
    /**
     * Set true on successful setup and false on disconnect; only runWhenConnected consults it.
     */
    private boolean connected;
    private static String[] logPrefixes;

    /**
     * opt becomes the initial action; the connection is started at once, and queued work runs only
     * after setup returns OK.
     */
    public BillingManager(CityGuide owner, String pubkey, int opt, boolean subs) {
        skuType = subs ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        action = opt;

        if (logPrefixes == null)
            logPrefixes = new String[]{"Init ", "Request ", "Purchased ", "Confirmed ", "Alert ", "Canceled ", "Acknowledged ", "Details "};

        guide = owner;
        if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[0] + CityGuide.buyMapCommand + ":" + CityGuide.buyMapDetail);
        publicKey = pubkey;
        billingClient = BillingClient.newBuilder(owner)
                .setListener(this).enablePendingPurchases().build();
        startConnection(new Runnable() {
            @Override
            public void run() {
                // Both steps may run in turn: a nonzero action queues a query, and a pending
                // buyMapCommand also starts a purchase.
                if (action != 0) queryPurchases(action);
                if (CityGuide.buyMapCommand != null) {
                    launchPurchase(guide);
                }
            }
        });
    }

    /**
     * Builds the report key from the request: "*" with no command, the command alone when detail
     * is null or empty, else "command:detail", e.g. "pro" and "city" give "pro:city". Clearing
     * both fields afterwards lets the next request start clean.
     */
    private void finishRequest(int result) {
        String sku = CityGuide.buyMapCommand == null ? "*"
                : CityGuide.buyMapDetail == null || CityGuide.buyMapDetail.length() <= 0 ? CityGuide.buyMapCommand
                : CityGuide.buyMapCommand + ":" + CityGuide.buyMapDetail;
        CityGuide.OnReapplicate(sku, (int) (System.currentTimeMillis() / 1000), result);
        CityGuide.buyMapDetail = null;
        CityGuide.buyMapCommand = null;
        guide.setInputEnabled(true);
    }

    /**
     * Runs r at once when connected; otherwise r waits for a new setup and is dropped if setup
     * fails, finishRequest(60) reporting instead.
     */
    private void runWhenConnected(Runnable r) {
        if (connected)
            r.run();
        else
            startConnection(r);
    }

    private void startConnection(final Runnable r) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared; the next runWhenConnected call reconnects.
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling("Setup finished: " + result.getResponseCode() + " " + result.getDebugMessage());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (r != null) r.run();
                } else {
                    if (CityGuide.billingLog.isEnabled())
                        CityGuide.logBilling(logPrefixes[4] + "I[" + result.getResponseCode() + "] " + CityGuide.buyMapCommand + ":" + CityGuide.buyMapDetail);
                    // Setup failure always reports the fixed code 60, whatever the response code
                    // was.
                    finishRequest(60);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int resp = result.getResponseCode();
        // ITEM_ALREADY_OWNED is treated as success; its log lines then use the "Confirmed" prefix
        // instead of "Purchased".
        if (resp == BillingClient.BillingResponseCode.OK || resp == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            StringBuilder sb = new StringBuilder();
            if (purchases == null) {
                if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[2] + "total NULL items");
            } else {
                if (CityGuide.billingLog.isEnabled())
                    CityGuide.logBilling(logPrefixes[2] + "total " + purchases.size() + " items");
                for (Purchase purchase : purchases) {
                    // A purchase may list several SKUs; each is verified against the same purchase
                    // JSON, so a bad signature skips all SKUs of that purchase.
                    List<String> skus = purchase.getSkus();
                    for (String sku : skus) {
                        SignatureVerifier.ErrorHolder e = new SignatureVerifier.ErrorHolder();
                        if (!SignatureVerifier.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature(), e)) {
                            if (CityGuide.billingLog.isEnabled())
                                CityGuide.logBilling(logPrefixes[4] + "A[] " + sku + ":" + purchase.getOrderId() + " " + e.message);
                            continue;
                        }
                        if (CityGuide.billingLog.isEnabled())
                            CityGuide.logBilling((resp == BillingClient.BillingResponseCode.OK ? logPrefixes[2] : logPrefixes[3]) + sku + ":" + purchase.getOrderId());

                        // Only PURCHASED items are reported and acknowledged; purchases in other
                        // states are only logged.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            pendingPurchase = sku + ":" + purchase.getOrderId();
                            // Each SKU gets a leading ';' removed at the end, e.g. in-app SKUs a
                            // and b give "a;b", while subscriptions add the purchase time in
                            // seconds, as in "a:1234".
                            sb.append(";");
                            sb.append(sku);
                            if (skuType.equals(BillingClient.SkuType.SUBS)) {
                                sb.append(":" + purchase.getPurchaseTime() / 1000);
                            }
                            if (purchase.isAcknowledged()) {
                                if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[6] + "already " + pendingPurchase);
                                pendingPurchase = null;
                            } else {
                                // Acknowledgement runs asynchronously; the listener only logs the
                                // outcome and clears pendingPurchase.
                                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                                        if (CityGuide.billingLog.isEnabled())
                                            CityGuide.logBilling(result.getResponseCode() == BillingClient.BillingResponseCode.OK ? logPrefixes[6] + pendingPurchase :
                                                    logPrefixes[4] + "F[" + result.getResponseCode() + "] " + pendingPurchase);
                                        pendingPurchase = null;
                                    }
                                };
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                            }
                        }
                    }
                }
            }
            // With no verified SKU, subscriptions report the current command, prefixed "~owned "
            // when already owned (e.g. "~owned pro"), and in-app purchases report "*".
            if (sb.length() > 0) {
                sb.deleteCharAt(0);
            } else if (skuType.equals(BillingClient.SkuType.SUBS)) {
                if (resp == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    sb.append("~owned ");
                }
                sb.append(CityGuide.buyMapCommand);
            } else {
                sb.append('*');
            }
            // Success is reported with code 1. Unlike the failure branches, this path does not
            // call finishRequest, so buyMapCommand, buyMapDetail and input state stay as they were.
            CityGuide.OnReapplicate(sb.toString(), (int) (System.currentTimeMillis() / 1000), 1);
        } else if (resp == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[5] + CityGuide.buyMapCommand + ":" + CityGuide.buyMapDetail);
            // Cancellation is reported as -1 and clears the request.
            finishRequest(-1);
        } else if (resp == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || resp == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[4] + "B[" + resp + "] " + CityGuide.buyMapCommand + ":" + CityGuide.buyMapDetail);
            finishRequest(-1);
        } else {
            if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[4] + "C[" + resp + "] " + CityGuide.buyMapCommand + ":" + CityGuide.buyMapDetail);
            // Other codes are reported times ten, e.g. response code 5 becomes 50.
            finishRequest(resp * 10);
        }
    }

    /**
     * Ends the connection only when the client reports ready.
     */
    public void disconnect() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Looks up details for CityGuide.buyMapCommand, then starts the billing flow. Input stays
     * disabled until finishRequest runs.
     */
    public void launchPurchase(CityGuide owner) {
        // Later callbacks, including launchBillingFlow, use this activity.
        guide = owner;
        // Without a command nothing happens and input stays as it was.
        if (CityGuide.buyMapCommand == null) return;
        if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[1] + CityGuide.buyMapCommand + ":" + CityGuide.buyMapDetail);
        guide.setInputEnabled(false);
        List<String> skus = new ArrayList<>();
        // Only buyMapCommand is queried as a SKU; buyMapDetail appears only in logs and report
        // keys.
        skus.add(CityGuide.buyMapCommand);
        SkuDetailsParams.Builder params = SkuDetailsParams
                .newBuilder();
        params.setSkusList(skus).setType(skuType);
        SkuDetailsResponseListener querySkuDetailsListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, final List<SkuDetails> skuDetails) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // One flow is launched per returned detail; with a single SKU queried
                            // this is at most one.
                            for (SkuDetails details : skuDetails) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(details)
                                        .build();
                                int resp = billingClient.launchBillingFlow(guide, flowParams).getResponseCode();
                                // Launch answering ITEM_ALREADY_OWNED is reported as success code
                                // 1 through finishRequest, which clears the request and re-enables
                                // input.
                                if (resp == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                    if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[3] + CityGuide.buyMapCommand + ":" + CityGuide.buyMapDetail);
                                    finishRequest(1);
                                } else if (resp != BillingClient.BillingResponseCode.OK) {
                                    if (CityGuide.billingLog.isEnabled())
                                        CityGuide.logBilling(logPrefixes[4] + "G[" + resp + "] " + CityGuide.buyMapCommand + ":" + CityGuide.buyMapDetail);
                                    finishRequest(resp * 10);
                                }
                            }
                        }
                    };
                    // The flow is launched through runWhenConnected, so a dropped connection is
                    // re-established first; a null list is reported as 60.
                    if (skuDetails != null)
                        runWhenConnected(r);
                    else {
                        if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[4] + "H[] " + CityGuide.buyMapCommand + ":" + CityGuide.buyMapDetail);
                        finishRequest(60);
                    }
                } else {
                    if (CityGuide.billingLog.isEnabled())
                        CityGuide.logBilling(logPrefixes[4] + "D[" + result.getResponseCode() + "] " + CityGuide.buyMapCommand + ":" + CityGuide.buyMapDetail);
                    // Query failure is reported as response code times ten.
                    finishRequest(result.getResponseCode() * 10);
                }
            }
        };

        billingClient.querySkuDetailsAsync(params.build(), querySkuDetailsListener);
    }

    /**
     * Has no body; purchase results reach this class through onPurchasesUpdated.
     */
    public void onActivityResult(CityGuide owner, int requestCode, Intent data) {
    }

    /**
     * buyMapDetail is a ';'-separated SKU list, e.g. "a;;b" queries [a, b]. It is cleared before
     * querying, so a repeat call does nothing.
     */
    public void queryStoreDetails() {
        // Without a detail list it returns with no report at all.
        if (CityGuide.buyMapDetail == null) return;
        if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[7] + "query for " + CityGuide.buyMapDetail);
        String[] skus = CityGuide.buyMapDetail.split(";");
        // Cleared before the asynchronous query starts, so a second call while waiting does
        // nothing.
        CityGuide.buyMapDetail = null;
        List<String> detailSkuList = new ArrayList<>();
        for (int i = 0; i < skus.length; i++) {
            if (!skus[i].isEmpty())
                detailSkuList.add(skus[i]);
        }
        // If every part was empty it returns with no report.
        if (detailSkuList.isEmpty()) return;

        SkuDetailsParams.Builder params = SkuDetailsParams
                .newBuilder();
        params.setSkusList(detailSkuList).setType(skuType);
        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // Reply format is "~storeanswer:details:<count>" then ":sku:3:title:price:period"
                // per item, e.g. SKU "x" titled "A:B" gives "~storeanswer:details:1:x:3:A
                // B:1.99:P1M"; colons in titles become spaces so fields stay separable.
                String answer = "";
                int cnt = 0;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // OK with a null list still reports count 0 with code 1.
                    if (skuDetailsList == null) {
                        if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[7] + "result OK and null");
                    } else {
                        for (SkuDetails details : skuDetailsList) {
                            if (CityGuide.billingLog.isEnabled()) {
                                CityGuide.logBilling(logPrefixes[7] + "results:");
                                CityGuide.logBilling("  Sku: " + details.getSku());
                                CityGuide.logBilling("  Title: " + details.getTitle());
                                CityGuide.logBilling("  Description: " + details.getDescription());
                                CityGuide.logBilling("  Free Trial Period: " + details.getFreeTrialPeriod());
                                CityGuide.logBilling("  Introductory Price: " + details.getIntroductoryPrice());
                                CityGuide.logBilling("  Introductory Price Amount Micros: " + details.getIntroductoryPriceAmountMicros());
                                CityGuide.logBilling("  Introductory Price Cycles: " + details.getIntroductoryPriceCycles());
                                CityGuide.logBilling("  Introductory Price Period: " + details.getIntroductoryPricePeriod());
                                CityGuide.logBilling("  Original Price: " + details.getOriginalPrice());
                                CityGuide.logBilling("  Original Price Amount Micros: " + details.getOriginalPriceAmountMicros());
                                CityGuide.logBilling("  Price: " + details.getPrice());
                                CityGuide.logBilling("  Price Amount Micros: " + details.getPriceAmountMicros());
                                CityGuide.logBilling("  Price Currency Code: " + details.getPriceCurrencyCode());
                                CityGuide.logBilling("  Subscription Period: " + details.getSubscriptionPeriod());
                            }
                            cnt++;
                            answer += ":" + details.getSku() + ":3:" + details.getTitle().replace(':', ' ') + ":" + details.getPrice() + ":" + details.getSubscriptionPeriod();
                        }
                    }
                    CityGuide.OnReapplicate("~storeanswer:details:" + cnt + answer, (int) (System.currentTimeMillis() / 1000), 1);
                } else {
                    // Failure sends the bare prefix with the response code times ten.
                    CityGuide.OnReapplicate("~storeanswer:details", (int) (System.currentTimeMillis() / 1000), result.getResponseCode() * 10);
                    if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[7] + "error code " + result.getResponseCode());
                }
            }
        };
        billingClient.querySkuDetailsAsync(params.build(), listener);
    }

    /**
     * Stores opt in action, then runs the query once connected; the runnable reads action at run
     * time, so a later call before it runs changes the mode.
     */
    public void queryPurchases(int opt) {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if (2577 == action) { // query for store details

                    queryStoreDetails();

                } else { // query for purchases

                    long startTime = System.currentTimeMillis();
                    // Synchronous query of purchases cached by the billing client for this SKU
                    // type.
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);
                    // [1] check success
                    if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling("Querying purchases elapsed time: "
                            + (System.currentTimeMillis() - startTime) + "ms");
                    // Check for purchases query result error
                    if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling(logPrefixes[4] + "E[" + purchasesResult.getResponseCode() + "] " + CityGuide.buyMapCommand + ":" + CityGuide.buyMapDetail);
                        // This path returns before the reset below, so action keeps its value.
                        finishRequest(purchasesResult.getResponseCode() * 10);
                        return;
                    }

                    List<Purchase> purchasesList = purchasesResult.getPurchasesList();
                    // [2] process
                    onPurchasesUpdated(purchasesResult.getBillingResult(), purchasesList);
                    // [3] adjust action
                    if (action == 2) CityGuide.OnReapplicate("~updlics", (int) (System.currentTimeMillis() / 1000), 1);
                    // Resetting marks the query done, so a reconnect started later does not repeat
                    // it from the constructor.
                    action = 0;
                }
            }
        };

        if (CityGuide.billingLog.isEnabled()) CityGuide.logBilling("Querying purchases starting");
        // Must be set before queueing, because the runnable decides its branch from this field.
        action = opt;
        runWhenConnected(queryToExecute);
    }
}
