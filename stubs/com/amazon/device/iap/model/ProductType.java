// Stand-in for Amazon in-app purchasing (a store service, not rebuilt): kind of product.
package com.amazon.device.iap.model;

public enum ProductType {
    /**
     * Only ENTITLED here; Amazon's enum also has CONSUMABLE and SUBSCRIPTION.
     */
    ENTITLED
}
