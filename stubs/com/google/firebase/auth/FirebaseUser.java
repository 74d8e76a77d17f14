// Stand-in for Firebase Auth's FirebaseUser (sign-in services are not rebuilt here): one signed-in account whose e-mail-verified flag is a snapshot refreshed only by reload().
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * A session's view of an account kept by FirebaseAuth. isEmailVerified() answers from the value
 * read at sign-in or at the last reload(), as with the hosted service, so following a verification
 * link does not show here until reload() runs. All tasks complete before they are returned.
 */
public final class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private volatile String email;
    private volatile boolean emailVerified;

    /**
     * Only FirebaseAuth builds these, and the class is final; in Firebase Auth, FirebaseUser is an
     * abstract class.
     */
    FirebaseUser(FirebaseAuth auth, String uid, String email, boolean emailVerified) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** Rereads the account; fails when the account no longer exists (after resetForTests). */
    public Task<Void> reload() {
        FirebaseAuth.AccountView view = auth.accountView(uid);
        if (view == null) return Task.forException(FirebaseAuth.accountGone());
        email = view.email;
        emailVerified = view.verified;
        return Task.forResult(null);
    }

    /** Records a pending verification link for this account's e-mail. */
    public Task<Void> sendEmailVerification() {
        // No e-mail is sent; the account becomes verified only through
        // FirebaseAuth.followVerificationLink.
        if (!auth.markVerificationSent(uid)) return Task.forException(FirebaseAuth.accountGone());
        return Task.forResult(null);
    }

    /**
     * A token for this user. Without forceRefresh the token issued last for this user is reused;
     * with it a new one is issued. Every issued token stays mappable by FirebaseAuth.uidForIdToken.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        String token = auth.idTokenFor(uid, forceRefresh);
        if (token == null) return Task.forException(FirebaseAuth.accountGone());
        return Task.forResult(new GetTokenResult(token));
    }
}
