// Stand-in for Firestore (not served here), a small in-memory document database: the address of a collection (also the query of all its documents).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/** A collection path such as "tournaments" or "tournaments/t1/matches". */
public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /** A new document with a generated 20-character id (nothing is written). */
    public DocumentReference document() {
        return document(FirebaseFirestore.newId());
    }

    /** documentPath may also name a deeper document, e.g. "m1/games/g1". */
    public DocumentReference document(String documentPath) {
        if (documentPath == null) throw new NullPointerException("Provided document path must not be null.");
        return new DocumentReference(firestore(), collectionPath() + "/" + documentPath);
    }

    /** Writes data to a new document with a generated id; the Task gives its reference. */
    public Task<DocumentReference> add(Object data) {
        DocumentReference reference = document();
        Task<Void> written = reference.set(data);
        return written.isSuccessful() ? Task.forResult(reference) : Task.forException(written.getException());
    }
}
