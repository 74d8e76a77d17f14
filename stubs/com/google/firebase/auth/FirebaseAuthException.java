// Stand-in for Firebase Auth's failure type (sign-in services are not rebuilt here): an error code plus a plain message that the app's message mapping reads.
package com.google.firebase.auth;

/**
 * Every failure of the stand-in is one of these. The app only reads the message
 * (BilliardHutchCloudRepository.friendlyMessage looks for "already in use" and "password"), so the
 * messages are written to be matched that way; the code is for tests.
 */
public class FirebaseAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String errorCode;

    /**
     * Extends Exception directly; in Firebase Auth it extends FirebaseException, so catching
     * FirebaseException misses it here.
     */
    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
