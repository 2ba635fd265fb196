// Stand-in for Amazon in-app purchasing (a store service, not rebuilt): a product with its price.
package com.amazon.device.iap.model;

/**
 * Only sku and price here; Amazon's Product also carries a title, a description and a product
 * type.
 */
public class Product {
    private final String sku;
    private final String price;

    public Product(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
