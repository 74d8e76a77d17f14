// Stand-in for Firestore (not served here), a small in-memory document database: the error of a failed write or read.
package com.google.firebase.firestore;

/** Fails a write Task, e.g. NOT_FOUND for update() of a missing document. */
public class FirebaseFirestoreException extends Exception {
    /** Only the codes this in-memory database reports. */
    public enum Code {
        /**
         * Firestore's enum has all seventeen codes, from OK to UNAUTHENTICATED.
         */
        INVALID_ARGUMENT,
        NOT_FOUND
    }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
