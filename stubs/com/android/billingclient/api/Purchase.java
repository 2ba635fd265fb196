// Stand-in for Google Play billing (a billing service, not rebuilt): a purchase the store holds.
// d() = getPurchaseState (1 purchased), h() = getSkus, i() = isAcknowledged, f() = getPurchaseToken,
// b() = getOrderId, a() = getDeveloperPayload, g() = getSignature, e() = getPurchaseTime,
// c() = getOriginalJson. Only BillingClient's test-only grant creates one.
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

    public int d() {
        return 1;
    }

    public ArrayList<String> h() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public boolean i() {
        return acknowledged;
    }

    public String f() {
        return token;
    }

    public String b() {
        return orderId;
    }

    public String a() {
        return "";
    }

    public String g() {
        return "";
    }

    public long e() {
        return purchaseTime;
    }

    public String c() {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + purchaseTime
                + ",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"acknowledged\":" + acknowledged + "}";
    }

    /**
     * Result of a purchases query (queryPurchases). a() = getPurchasesList, null when not connected.
     */
    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> a() {
            return purchases;
        }
    }
}
