// Stand-in for Amazon in-app purchasing (a store service, not rebuilt): a receipt the store holds
// for an entitlement. Only PurchasingService's test-only calls create or cancel one.
package com.amazon.device.iap.model;

import java.util.Date;

public class Receipt {
    private final String receiptId;
    private final String sku;
    private final Date purchaseDate;
    private final Date cancelDate;

    public Receipt(String receiptId, String sku, Date purchaseDate, Date cancelDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        // Always ENTITLED here, whatever the sku; Amazon's receipt gives the product's own type.
        return ProductType.ENTITLED;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public boolean isCanceled() {
        return cancelDate != null;
    }

    @Override
    public String toString() {
        return "Receipt(" + receiptId + ", " + sku + (isCanceled() ? ", canceled)" : ")");
    }
}
