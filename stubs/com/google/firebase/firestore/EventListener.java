// Stand-in for Firestore (not served here), a small in-memory document database: the snapshot listener callback.
package com.google.firebase.firestore;

/** Receives a snapshot, or an error (this in-memory database never reports one, so error is always null). */
public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
