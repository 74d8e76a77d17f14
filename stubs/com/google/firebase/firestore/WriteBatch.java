// Stand-in for Firestore (not served here), a small in-memory document database: writes applied together by commit().
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Collects writes (data is copied when added); commit() applies all of them or, if one fails, none. Single use. */
public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /**
     * Unlike Firestore's WriteBatch, there is no two-argument set(), no delete() and no
     * field-and-value update() here.
     */
    public WriteBatch set(DocumentReference documentRef, Object data, SetOptions options) {
        return add(FirebaseFirestore.Write.set(documentRef, data, options));
    }

    public WriteBatch update(DocumentReference documentRef, Map<String, Object> data) {
        return add(FirebaseFirestore.Write.update(documentRef, data));
    }

    /** Fails with NOT_FOUND (and writes nothing) if an update() names a missing document. */
    public Task<Void> commit() {
        synchronized (this) {
            checkOpen();
            committed = true;
        }
        return firestore.write(new ArrayList<>(writes));
    }

    private synchronized WriteBatch add(FirebaseFirestore.Write write) {
        checkOpen();
        writes.add(write);
        return this;
    }

    private void checkOpen() {
        if (committed) throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
    }
}
