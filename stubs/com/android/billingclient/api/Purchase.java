// Stand-in for Google Play billing (a billing service, not rebuilt): a purchase the store holds
// (purchase state 1: purchased). Only BillingClient's test-only grant creates one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final String token;
    private final long purchaseTime;
    boolean acknowledged = false;

    Purchase(String sku, int number) {
        this.sku = sku;
        this.orderId = "GPA.STAND-IN-" + number;
        this.token = "stand-in-token-" + number;
        this.purchaseTime = System.currentTimeMillis();
    }

    /**
     * Always 1 (purchased) here, whereas the library's Purchase can also report a pending state.
     */
    public int getPurchaseState() {
        return 1;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return "";
    }

    /**
     * Always empty here, whereas the library returns the signature Google Play made over the
     * original JSON.
     */
    public String getSignature() {
        return "";
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOriginalJson() {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + purchaseTime
                + ",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"acknowledged\":" + acknowledged + "}";
    }

    /**
     * Result of a purchases query (queryPurchases); its list is null when not connected.
     */
    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
