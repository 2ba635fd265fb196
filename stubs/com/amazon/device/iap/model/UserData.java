// Stand-in for Amazon in-app purchasing (a store service, not rebuilt): the signed-in user.
package com.amazon.device.iap.model;

public class UserData {
    /**
     * No marketplace here, unlike Amazon's UserData.
     */
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
