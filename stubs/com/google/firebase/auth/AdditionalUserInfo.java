// Stand-in for the Firebase Auth SDK's AdditionalUserInfo, kept in memory for this build.
package com.google.firebase.auth;

public class AdditionalUserInfo {
    private final boolean newUser;
    private final String providerId;

    AdditionalUserInfo(boolean newUser, String providerId) {
        this.newUser = newUser;
        this.providerId = providerId;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public String getProviderId() {
        return providerId;
    }
}
