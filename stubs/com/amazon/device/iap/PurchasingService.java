// Stand-in for Amazon in-app purchasing (a store service, not rebuilt): PurchasingService with
// only the members AmazonPurchaseService calls. The store side is kept here: one user, a small
// catalogue with prices and the receipts the store holds (none at first). Every answer goes to the
// registered listener asynchronously on the main looper. A purchase ends unpaid (FAILED) unless a
// test's own call granted that product; only the test-only calls below add or cancel a receipt.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final Set<String> fulfilled = new HashSet<>();
    private static final UserData user = new UserData("stand-in-user");
    private static PurchasingListener listener;
    private static int requestCount = 0;

    static {
        catalogue.put("all_fireplaces", "$4.99");
        catalogue.put("fireplace_birch", "$1.99");
        catalogue.put("fireplace_stone", "$1.99");
        catalogue.put("fireplace_cabin", "$2.49");
    }

    /**
     * The context is not used here; only the listener is kept, and a later call replaces it.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static String answer(Consumer<PurchasingListener> response) {
        PurchasingListener target = listener;
        if (target != null)
            new Handler(Looper.getMainLooper()).post(() -> response.accept(target));
        // Request ids are plain strings here, where Amazon's calls return a RequestId object.
        return "stand-in-request-" + (++requestCount);
    }

    public static String getUserData() {
        return answer(l -> l.onUserDataResponse(new UserDataResponse(user)));
    }

    /**
     * The reset flag is ignored here, so every call returns all held receipts, cancelled ones
     * included; Amazon's returns only changes since the last call unless reset is true.
     */
    public static String getPurchaseUpdates(boolean reset) {
        List<Receipt> held = new ArrayList<>(receipts);
        return answer(l -> l.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, held, user)));
    }

    public static String getProductData(Set<String> skus) {
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku))
                products.put(sku, new Product(sku, catalogue.get(sku)));
            else
                unavailable.add(sku);
        }
        return answer(l -> l.onProductDataResponse(
                new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable)));
    }

    public static String purchase(String sku) {
        Receipt receipt = activeReceipt(sku);
        PurchaseResponse response;
        if (!catalogue.containsKey(sku))
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null, user);
        else if (receipt == null)
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, user);
        else
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, user);
        return answer(l -> l.onPurchaseResponse(response));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED)
            fulfilled.add(receiptId);
    }

    private static Receipt activeReceipt(String sku) {
        for (Receipt r : receipts) {
            if (r.getSku().equals(sku) && !r.isCanceled())
                return r;
        }
        return null;
    }

    /**
     * Test-only: the store holds a paid, not cancelled receipt for a catalogue product, so the
     * next purchase of it succeeds and purchase updates return it.
     */
    public static Receipt grantEntitlementForTest(String sku) {
        if (!catalogue.containsKey(sku))
            throw new IllegalArgumentException("not in the stand-in catalogue: " + sku);
        Receipt receipt = new Receipt("stand-in-receipt-" + (receipts.size() + 1), sku, new Date(), null);
        receipts.add(receipt);
        return receipt;
    }

    /** Test-only: the store cancels the held receipt of sku (it stays in purchase updates, cancelled). */
    public static void cancelReceiptForTest(String sku) {
        Receipt receipt = activeReceipt(sku);
        if (receipt != null) {
            receipts.set(receipts.indexOf(receipt),
                    new Receipt(receipt.getReceiptId(), sku, receipt.getPurchaseDate(), new Date()));
        }
    }

    /** Test-only: whether the app reported the receipt as fulfilled. */
    public static boolean isFulfilledForTest(String receiptId) {
        return fulfilled.contains(receiptId);
    }

    /** Test-only: back to the first state (no receipt, no listener). */
    public static void resetForTest() {
        receipts.clear();
        fulfilled.clear();
        listener = null;
    }
}
