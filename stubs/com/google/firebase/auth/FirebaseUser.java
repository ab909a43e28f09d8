// Stand-in for the Firebase Auth SDK's FirebaseUser, kept in memory for this build.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String providerId;
    final String token;
    final String password;
    String email;
    private String displayName;

    FirebaseUser(String providerId, String token, String email, String password) {
        this.providerId = providerId;
        this.token = token;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProviderId() {
        return providerId;
    }

    /**
     * This stub checks neither the address format nor how recent the sign-in is, unlike the
     * library.
     */
    public Task<Void> updateEmail(String email) {
        FirebaseUser other = FirebaseAuth.getInstance().withEmail(email);
        if (other != null && other != this)
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        this.email = email;
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // The photo URI is ignored here, unlike the library.
        if (request.getDisplayName() != null) displayName = request.getDisplayName();
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.getInstance().find(credential) == this ? Tasks.forResult(null)
                : Tasks.forException(new Exception("The credential does not match the signed-in user."));
    }

    public Task<Void> delete() {
        FirebaseAuth.getInstance().remove(this);
        return Tasks.forResult(null);
    }
}
