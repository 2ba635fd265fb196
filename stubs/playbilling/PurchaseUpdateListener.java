// Stand-in for Google Play billing (a billing service, not rebuilt): the purchases listener
// (PurchasesUpdatedListener).
package playbilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseUpdateListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
