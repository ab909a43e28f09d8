// Stand-in for the Firebase Auth SDK's TwitterAuthProvider, kept in memory for this build.
package com.google.firebase.auth;

public class TwitterAuthProvider {
    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential("twitter.com", token, secret);
    }
}
