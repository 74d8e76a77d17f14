// Stand-in for Firestore (not served here), a small in-memory document database: the reads and buffered writes of runTransaction().
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads see the stored data and must all come before the first write. Writes are copied when
 * made and applied together after the function returns. Only valid while the function runs.
 */
public class Transaction {
    /** The body of runTransaction(); whatever it throws fails the Task and cancels every write. */
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();
    private boolean finished;

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        checkOpen();
        if (documentRef == null) throw new NullPointerException("Provided document reference must not be null.");
        if (!writes.isEmpty()) {
            throw new FirebaseFirestoreException("Firestore transactions require all reads to be executed before all writes.",
                    FirebaseFirestoreException.Code.INVALID_ARGUMENT);
        }
        return firestore.read(documentRef);
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        return add(FirebaseFirestore.Write.set(documentRef, data));
    }

    public Transaction set(DocumentReference documentRef, Object data, SetOptions options) {
        return add(FirebaseFirestore.Write.set(documentRef, data, options));
    }

    /** The document must exist when the transaction commits, else the Task fails with NOT_FOUND. */
    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        return add(FirebaseFirestore.Write.update(documentRef, data));
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        return add(FirebaseFirestore.Write.update(documentRef, field, value, moreFieldsAndValues));
    }

    public Transaction delete(DocumentReference documentRef) {
        return add(FirebaseFirestore.Write.delete(documentRef));
    }

    private Transaction add(FirebaseFirestore.Write write) {
        checkOpen();
        writes.add(write);
        return this;
    }

    private void checkOpen() {
        if (finished) throw new IllegalStateException("This transaction has already finished; use it only inside its function.");
    }

    void finish() {
        finished = true;
    }

    List<FirebaseFirestore.Write> writes() {
        return writes;
    }
}
