// Stand-in for Amazon in-app purchasing (a store service, not rebuilt): fulfillment outcome.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    /**
     * Only FULFILLED here; Amazon's enum also has UNAVAILABLE.
     */
    FULFILLED
}
