// Stand-in for Google Play billing (a billing service, not rebuilt): answer of a product details
// request.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details);
}
