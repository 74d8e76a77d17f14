// Stand-in for Firebase Auth's GetTokenResult (sign-in services are not rebuilt here): an opaque local ID token, mapped back with FirebaseAuth.uidForIdToken.
package com.google.firebase.auth;

public final class GetTokenResult {
    /**
     * Unlike Firebase's result, no expiry time or claims come with the token.
     */
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
