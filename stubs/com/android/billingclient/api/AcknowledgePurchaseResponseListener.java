// Stand-in for Google Play billing (a billing service, not rebuilt): answer of an acknowledge
// request.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
