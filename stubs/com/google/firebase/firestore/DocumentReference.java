// Stand-in for Firestore (not served here), a small in-memory document database: the address of one document.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.Map;

/** A document path such as "tournaments/t1/matches/m1"; the document need not exist. Tasks are complete on return. */
public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = FirebaseFirestore.checkDocumentPath(path);
    }

    String path() {
        return path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null) throw new NullPointerException("Provided collection path must not be null.");
        return new CollectionReference(firestore, FirebaseFirestore.checkCollectionPath(path + "/" + collectionPath));
    }

    public Task<DocumentSnapshot> get() {
        return Task.forResult(firestore.read(this));
    }

    /** There is only one store, so every source reads the same data. */
    public Task<DocumentSnapshot> get(Source source) {
        // Source.CACHE never fails here, unlike Firestore, where it fails when the document is not
        // in the local cache.
        return get();
    }

    /** Replaces the whole document (creating it if needed). */
    public Task<Void> set(Object data) {
        return firestore.write(FirebaseFirestore.Write.set(this, data));
    }

    /** With SetOptions.merge(): only the fields in data change (creating the document if needed). */
    public Task<Void> set(Object data, SetOptions options) {
        return firestore.write(FirebaseFirestore.Write.set(this, data, options));
    }

    /** Keys are field paths ("a.b" reaches into map a). Fails with NOT_FOUND if the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        return firestore.write(FirebaseFirestore.Write.update(this, data));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return firestore.write(FirebaseFirestore.Write.update(this, field, value, moreFieldsAndValues));
    }

    /** Succeeds also when the document does not exist. Its sub-collections are kept. */
    public Task<Void> delete() {
        return firestore.write(FirebaseFirestore.Write.delete(this));
    }

    /** Called at once with the current document, then after every change of its data or existence. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(this, listener);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DocumentReference && ((DocumentReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "DocumentReference(" + path + ")";
    }
}
