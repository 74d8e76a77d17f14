// Stand-in for Firestore (not served here), a small in-memory document database: where a read comes from (there is only the one in-memory store).
package com.google.firebase.firestore;

/**
 * Only SERVER; Firestore's Source also has DEFAULT and CACHE.
 */
public enum Source {
    SERVER
}
