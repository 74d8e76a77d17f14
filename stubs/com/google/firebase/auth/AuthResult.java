// Stand-in for Firebase Auth's AuthResult (sign-in services are not rebuilt here): carries the signed-in user.
package com.google.firebase.auth;

/**
 * A final class here; in Firebase Auth, AuthResult is an interface.
 */
public final class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
