// Stand-in for Google Play billing (a billing service, not rebuilt): the connection listener
// (BillingClientStateListener).
package playbilling;

import com.android.billingclient.api.BillingResult;

public interface BillingConnectionListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
