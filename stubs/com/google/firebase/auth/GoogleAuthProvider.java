// Stand-in for the Firebase Auth SDK's GoogleAuthProvider, kept in memory for this build.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken, accessToken);
    }
}
