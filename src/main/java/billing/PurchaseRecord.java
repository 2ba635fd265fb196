/*
 * An immutable value for one receipt row; its five fields match the table's columns one for one.
 */
package billing;

/**
 * A receipt kept in the local receipts store. The expiry is the cancel date, -1 while the receipt
 * is not cancelled.
 */
public class PurchaseRecord {
    private final String receiptId;
    private final String userId;
    private final String sku;
    private final long purchaseDate;
    private final long cancelDate;

    public PurchaseRecord(String receiptId, String userId, String sku, long purchaseDate, long cancelDate) {
        this.receiptId = receiptId;
        this.userId = userId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseDate() {
        return purchaseDate;
    }

    /**
     * The cancel date under another name; insert writes it to cancel_date, so -1 comes back as not
     * cancelled.
     */
    public long getExpiry() {
        return cancelDate;
    }
}
