// Stand-in for Firestore (not served here), a small in-memory document database: the result of a query.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/** The matching documents, in query order. */
public class QuerySnapshot {
    /**
     * Lacks Firestore's size(), iterator(), toObjects() and getMetadata().
     */
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = new ArrayList<>(documents);
    }

    /** A fresh list on every call, so a caller may sort or change it freely. */
    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }
}
