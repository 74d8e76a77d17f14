// Stand-in for Firestore (not served here), a small in-memory document database: the handle of a snapshot listener.
package com.google.firebase.firestore;

/** Stops the listener; no event is delivered after remove() returns (on the same thread). */
public interface ListenerRegistration {
    void remove();
}
