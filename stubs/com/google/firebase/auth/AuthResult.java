// Stand-in for the Firebase Auth SDK's AuthResult, kept in memory for this build.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;
    private final AdditionalUserInfo info;

    AuthResult(FirebaseUser user, boolean newUser) {
        this.user = user;
        this.info = new AdditionalUserInfo(newUser, user.getProviderId());
    }

    public FirebaseUser getUser() {
        return user;
    }

    public AdditionalUserInfo getAdditionalUserInfo() {
        return info;
    }
}
