// Stand-in for Amazon in-app purchasing (a store service, not rebuilt): answer of
// getPurchaseUpdates, with the receipts the store holds for the user.
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final List<Receipt> receipts;
    private final UserData userData;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts, UserData userData) {
        this.status = status;
        this.receipts = receipts;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public UserData getUserData() {
        return userData;
    }

    public boolean hasMore() {
        // Always false here, so there is never a further page; Amazon's can be true and ask for
        // another getPurchaseUpdates call.
        return false;
    }

    @Override
    public String toString() {
        return "PurchaseUpdatesResponse(" + status + ", " + receipts + ")";
    }
}
