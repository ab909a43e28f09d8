// Stand-in for the Firebase Auth SDK's FacebookAuthProvider, kept in memory for this build.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken, null);
    }
}
