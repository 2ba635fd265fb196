// Stand-in for Amazon in-app purchasing (a store service, not rebuilt): answer of getUserData.
package com.amazon.device.iap.model;

public class UserDataResponse {
    /**
     * Amazon's response also has a request status, which is missing here.
     */
    private final UserData userData;

    public UserDataResponse(UserData userData) {
        this.userData = userData;
    }

    public UserData getUserData() {
        return userData;
    }
}
