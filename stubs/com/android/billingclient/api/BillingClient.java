// Stand-in for Google Play billing (a billing service, not rebuilt): the client of the Play Store's
// billing service, with only the members GooglePlayPurchaseService calls. The store side is kept
// here: a small catalogue with prices, no purchase at first; every answer comes asynchronously on
// the main looper, and a billing flow ends unpaid (user cancelled). Only the test-only calls below
// add a purchase or make a call fail.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final ArrayDeque<Integer> connectionFailures = new ArrayDeque<>();
    private static final ArrayDeque<Integer> productQueryFailures = new ArrayDeque<>();
    private static final List<String> launchedFlows = new ArrayList<>();
    private static BillingClient lastConnected;
    private static int purchaseCount = 0;
    private static long answerDelayMs = 0;

    static {
        catalogue.put("all_fireplaces", "$4.99");
        catalogue.put("fireplace_birch", "$1.99");
        catalogue.put("fireplace_stone", "$1.99");
        catalogue.put("fireplace_cabin", "$2.49");
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private void answer(Runnable response) {
        main.postDelayed(response, answerDelayMs);
    }

    public static Builder newBuilder(Context context) {
        // The context is not used here.
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checking that enablePendingPurchases was called or that a listener was
         * set; the Play library's build() throws IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener connectionListener) {
        Integer failure = connectionFailures.poll();
        int code = failure == null ? 0 : failure;
        answer(() -> {
            ready = code == 0;
            if (ready)
                lastConnected = this;
            connectionListener.onBillingSetupFinished(new BillingResult(code, code == 0 ? "" : "stand-in: connection failed"));
        });
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        if (!ready)
            return new Purchase.PurchasesResult(null);
        return new Purchase.PurchasesResult("inapp".equals(type) ? new ArrayList<>(purchases) : new ArrayList<>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        Integer failure = ready ? productQueryFailures.poll() : Integer.valueOf(-1);
        int code = failure == null ? 0 : failure;
        List<SkuDetails> details = new ArrayList<>();
        if ("inapp".equals(params.type)) {
            for (String sku : params.skus) {
                if (catalogue.containsKey(sku))
                    details.add(new SkuDetails(sku, catalogue.get(sku)));
            }
        }
        answer(() -> responseListener.onSkuDetailsResponse(
                new BillingResult(code, code == 0 ? "" : "stand-in: product query failed"), code == 0 ? details : null));
    }

    /**
     * Shows no purchase screen. The flow always ends through onPurchasesUpdated with a null list
     * and code 7 (ITEM_ALREADY_OWNED) if a purchase of the sku exists, or else code 1
     * (USER_CANCELED).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return new BillingResult(-1, "stand-in: service disconnected");
        String sku = params.skuDetails.getSku();
        launchedFlows.add(sku);
        BillingResult end = findBySku(sku) != null ? new BillingResult(7, "item already owned") : new BillingResult(1, "user canceled");
        answer(() -> listener.onPurchasesUpdated(end, null));
        return new BillingResult(0, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase found = null;
        for (Purchase p : purchases) {
            if (p.getPurchaseToken().equals(params.getPurchaseToken()))
                found = p;
        }
        final Purchase purchase = found;
        int code = !ready ? -1 : purchase == null ? 8 : 0;
        answer(() -> {
            if (code == 0)
                purchase.acknowledged = true;
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(code, code == 0 ? "" : "stand-in: not acknowledged"));
        });
    }

    private static Purchase findBySku(String sku) {
        for (Purchase p : purchases) {
            if (p.getSkus().get(0).equals(sku))
                return p;
        }
        return null;
    }

    /**
     * Test-only: the store records a paid purchase of a catalogue product, delivers it through
     * onPurchasesUpdated of the last connected client (if still connected) and returns it from
     * purchase queries from then on.
     */
    public static Purchase grantPurchaseForTest(String sku) {
        if (!catalogue.containsKey(sku))
            throw new IllegalArgumentException("not in the stand-in catalogue: " + sku);
        Purchase purchase = new Purchase(sku, ++purchaseCount);
        purchases.add(purchase);
        BillingClient client = lastConnected;
        if (client != null && client.ready && client.listener != null)
            client.answer(() -> client.listener.onPurchasesUpdated(new BillingResult(0, ""), Collections.singletonList(purchase)));
        return purchase;
    }

    /** Test-only: the next connection (queued, one per call) answers code instead of 0. */
    public static void failNextConnectionForTest(int code) {
        connectionFailures.add(code);
    }

    /** Test-only: the next product details query (queued, one per call) answers code instead of 0. */
    public static void failNextProductQueryForTest(int code) {
        productQueryFailures.add(code);
    }

    /** Test-only: every later answer comes ms after the call instead of at once (until reset). */
    public static void delayAnswersForTest(long ms) {
        answerDelayMs = ms;
    }

    /** Test-only: products whose billing flow was launched, in order. */
    public static List<String> launchedBillingFlowsForTest() {
        return new ArrayList<>(launchedFlows);
    }

    /** Test-only: back to the first state (no purchase, no queued failure or delay, nothing connected). */
    public static void resetForTest() {
        purchases.clear();
        connectionFailures.clear();
        productQueryFailures.clear();
        launchedFlows.clear();
        lastConnected = null;
        answerDelayMs = 0;
    }
}
