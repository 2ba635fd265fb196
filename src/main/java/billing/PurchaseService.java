/*
 * A store-neutral billing contract, so callers can drive either purchase service through the same
 * setup, lifecycle, purchase and restore calls.
 */
package billing;

import android.content.Context;
import android.widget.Button;

import callback.ResultCallback;

public interface PurchaseService {
    public void setListener(ResultCallback l);
    public void purchase(String sku, Button btnPurchase);
    public void onPause();
    public void initialize(Context baseContext);
    public void onResume();
    public void restorePurchases(ResultCallback successCallback, ResultCallback errorCallback);
}
