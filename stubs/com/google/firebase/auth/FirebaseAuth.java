// Stand-in for the Firebase Auth SDK's FirebaseAuth, kept in memory for this build: accounts live in
// this process; e-mail accounts are checked by password, a social provider's token names its account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final List<FirebaseUser> users = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /**
     * Every task in this stub is already complete when returned, whereas the library's tasks
     * complete after a round trip to Firebase.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return Tasks.forException(new Exception("The email address is badly formatted."));
        if (password.length() < 6)
            return Tasks.forException(new Exception("The given password is invalid. [ Password should be at least 6 characters ]"));
        if (withEmail(email) != null)
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        FirebaseUser user = new FirebaseUser(EmailAuthProvider.PROVIDER_ID, null, email, password);
        users.add(user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user, true));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = find(credential);
        // A social credential whose token matches no account makes a new account here without any
        // check, whereas Firebase first verifies the token with the provider.
        boolean newUser = user == null && !EmailAuthProvider.PROVIDER_ID.equals(credential.provider);
        if (newUser) users.add(user = new FirebaseUser(credential.provider, credential.token, null, null));
        if (user == null)
            return Tasks.forException(new Exception("The password is invalid or there is no user with this email."));
        currentUser = user;
        return Tasks.forResult(new AuthResult(user, newUser));
    }

    public synchronized Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        FirebaseUser user = withEmail(email);
        return Tasks.forResult(new SignInMethodQueryResult(user == null ? Collections.emptyList()
                : Collections.singletonList(user.getProviderId())));
    }

    /**
     * No e-mail is sent in this stub, unlike the library, which has Firebase send a reset mail.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        return withEmail(email) != null ? Tasks.forResult(null)
                : Tasks.forException(new Exception("There is no user with this email."));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    synchronized FirebaseUser withEmail(String email) {
        for (FirebaseUser u : users) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    synchronized FirebaseUser find(AuthCredential c) {
        if (!EmailAuthProvider.PROVIDER_ID.equals(c.provider)) {
            for (FirebaseUser u : users) if (u.getProviderId().equals(c.provider) && Objects.equals(u.token, c.token)) return u;
            return null;
        }
        FirebaseUser u = withEmail(c.token);
        return u != null && u.password != null && u.password.equals(c.secret) ? u : null;
    }

    synchronized void remove(FirebaseUser user) {
        users.remove(user);
        if (currentUser == user) currentUser = null;
    }
}
