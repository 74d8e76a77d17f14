// Stand-in for Firestore (not served here), a small in-memory document database: the process-wide database, its writes, transactions and listeners.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * One database for the whole process, held in memory. Everything happens at once on the calling
 * thread: a returned Task is already complete, and snapshot listeners are called before the write
 * that changed their data returns (and once, with the current data, when they are added). One
 * lock guards all data; a transaction holds it while its function runs, so transactions never
 * conflict and run their function exactly once.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object NOTHING_DELIVERED = new Object();

    final Object lock = new Object();
    /** Collection path → document id → fields. */
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private long sequence;

    private FirebaseFirestore() {
    }

    /**
     * Firestore's getInstance() throws IllegalStateException when the default FirebaseApp has not
     * been initialized; this stub needs no app and always returns the same instance.
     */
    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** Deletes every document and drops every snapshot listener (for tests). */
    public static void clearAll() {
        // Firestore has no clearAll(); this reset of all data and listeners exists only in the
        // stub.
        FirebaseFirestore db = INSTANCE;
        synchronized (db.lock) {
            db.collections.clear();
            for (Registration registration : db.registrations) registration.removed = true;
            db.registrations.clear();
        }
    }

    /**
     * Firestore's instance also offers document(), collectionGroup() and settings calls, which
     * this stub does not have.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, checkCollectionPath(collectionPath));
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /**
     * Runs the function once with the lock held. Its reads see the stored data; its writes are
     * applied together when it returns. If it throws, nothing is written and the Task fails with
     * that exception; if a write cannot be applied (update() of a missing document), nothing is
     * written and the Task fails with a FirebaseFirestoreException. Otherwise the Task's result is
     * the function's return value.
     */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        if (updateFunction == null) throw new NullPointerException("Provided transaction update function must not be null.");
        TResult result;
        List<Delivery> deliveries;
        synchronized (lock) {
            Transaction transaction = new Transaction(this);
            try {
                // Firestore may call the function again, up to five attempts by default, when a
                // document it read changes before the commit; here it is called once.
                result = updateFunction.apply(transaction);
            } catch (Exception e) {
                transaction.finish();
                return Task.forException(e);
            }
            transaction.finish();
            try {
                deliveries = commitLocked(transaction.writes());
            } catch (FirebaseFirestoreException e) {
                return Task.forException(e);
            }
        }
        deliver(deliveries);
        return Task.forResult(result);
    }

    // ---- paths -----------------------------------------------------------------------------

    static String checkCollectionPath(String path) {
        int segments = countSegments(path);
        if (segments % 2 == 0) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but "
                    + path + " has " + segments);
        }
        return path;
    }

    static String checkDocumentPath(String path) {
        int segments = countSegments(path);
        if (segments % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but "
                    + path + " has " + segments);
        }
        return path;
    }

    private static int countSegments(String path) {
        if (path == null) throw new NullPointerException("Provided path must not be null.");
        if (path.isEmpty()) throw new IllegalArgumentException("Provided path must not be empty.");
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not be empty, begin with '/', end with '/', or contain '//'.");
            }
        }
        return segments.length;
    }

    static String newId() {
        StringBuilder id = new StringBuilder(20);
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return id.toString();
    }

    private static String parentOf(String documentPath) {
        return documentPath.substring(0, documentPath.lastIndexOf('/'));
    }

    private static String idOf(String documentPath) {
        return documentPath.substring(documentPath.lastIndexOf('/') + 1);
    }

    private static Timestamp now() {
        long millis = System.currentTimeMillis();
        return new Timestamp(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1_000_000);
    }

    // ---- reads -----------------------------------------------------------------------------

    private Map<String, Object> storedLocked(String documentPath) {
        TreeMap<String, Map<String, Object>> documents = collections.get(parentOf(documentPath));
        return documents == null ? null : documents.get(idOf(documentPath));
    }

    DocumentSnapshot read(DocumentReference reference) {
        synchronized (lock) {
            Map<String, Object> data = storedLocked(reference.path());
            return new DocumentSnapshot(reference, data == null ? null : Values.copyMap(data));
        }
    }

    QuerySnapshot read(Query query) {
        synchronized (lock) {
            return querySnapshot(runQueryLocked(query));
        }
    }

    /** Alternating document path and a private copy of its fields, in query order. */
    private List<Object> runQueryLocked(Query query) {
        Map<String, Map<String, Object>> documents = collections.get(query.collectionPath());
        List<Object> result = new ArrayList<>();
        if (documents == null) return result;
        for (Map.Entry<String, Map<String, Object>> match : query.select(documents)) {
            result.add(query.collectionPath() + "/" + match.getKey());
            result.add(Values.copyMap(match.getValue()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private QuerySnapshot querySnapshot(List<Object> content) {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (int i = 0; i < content.size(); i += 2) {
            documents.add(new DocumentSnapshot(new DocumentReference(this, (String) content.get(i)),
                    (Map<String, Object>) content.get(i + 1)));
        }
        return new QuerySnapshot(documents);
    }

    // ---- writes ----------------------------------------------------------------------------

    /** One checked, deep-copied write; applied later by commitLocked. */
    static final class Write {
        static final int SET = 0;
        static final int MERGE = 1;
        static final int UPDATE = 2;
        static final int DELETE = 3;

        final int kind;
        final String path;
        final Map<String, Object> data;
        final Map<List<String>, Object> fields;

        private Write(int kind, String path, Map<String, Object> data, Map<List<String>, Object> fields) {
            this.kind = kind;
            this.path = path;
            this.data = data;
            this.fields = fields;
        }

        static Write set(DocumentReference reference, Object data, SetOptions options) {
            String path = checkReference(reference);
            if (options == null) throw new NullPointerException("Provided options must not be null.");
            // The contents of the SetOptions are never looked at, so every SetOptions acts as a
            // full merge; in Firestore, SetOptions.mergeFields() limits the merge to the named
            // fields and leaves the others as stored.
            return new Write(MERGE, path, Values.parseDocument(data, Values.MERGE), null);
        }

        static Write set(DocumentReference reference, Object data) {
            String path = checkReference(reference);
            return new Write(SET, path, Values.parseDocument(data, Values.SET), null);
        }

        static Write update(DocumentReference reference, Map<String, Object> data) {
            String path = checkReference(reference);
            if (data == null) throw new NullPointerException("Provided update data must not be null.");
            Map<List<String>, Object> fields = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                fields.put(Values.fieldPath(entry.getKey()), Values.parse(entry.getValue(), Values.UPDATE));
            }
            return new Write(UPDATE, path, null, fields);
        }

        static Write update(DocumentReference reference, String field, Object value, Object[] moreFieldsAndValues) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(field, value);
            Object[] more = moreFieldsAndValues == null ? new Object[0] : moreFieldsAndValues;
            if (more.length % 2 != 0) {
                throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
            }
            for (int i = 0; i < more.length; i += 2) {
                if (!(more[i] instanceof String)) {
                    throw new IllegalArgumentException("Excepted field name at argument position " + (i + 3) + " but got " + more[i] + " in call to update.");
                }
                data.put((String) more[i], more[i + 1]);
            }
            return update(reference, data);
        }

        static Write delete(DocumentReference reference) {
            return new Write(DELETE, checkReference(reference), null, null);
        }

        private static String checkReference(DocumentReference reference) {
            if (reference == null) throw new NullPointerException("Provided document reference must not be null.");
            return reference.path();
        }
    }

    /** Applies the writes in order, all or none, and returns the listener events they cause. */
    private List<Delivery> commitLocked(List<Write> writes) throws FirebaseFirestoreException {
        Timestamp now = now();
        Map<String, Map<String, Object>> pending = new LinkedHashMap<>();
        for (Write write : writes) {
            Map<String, Object> current = pending.containsKey(write.path) ? pending.get(write.path) : storedLocked(write.path);
            Map<String, Object> next;
            switch (write.kind) {
                case Write.SET:
                    next = new HashMap<>();
                    Values.merge(next, write.data, now);
                    break;
                case Write.MERGE:
                    next = current == null ? new HashMap<>() : Values.copyMap(current);
                    Values.merge(next, write.data, now);
                    break;
                case Write.UPDATE:
                    if (current == null) {
                        throw new FirebaseFirestoreException("No document to update: " + write.path,
                                FirebaseFirestoreException.Code.NOT_FOUND);
                    }
                    next = Values.copyMap(current);
                    for (Map.Entry<List<String>, Object> field : write.fields.entrySet()) {
                        Values.setPath(next, field.getKey(), field.getValue(), now);
                    }
                    break;
                default:
                    next = null;
                    break;
            }
            pending.put(write.path, next);
        }
        Set<String> changedCollections = new HashSet<>();
        for (Map.Entry<String, Map<String, Object>> change : pending.entrySet()) {
            String parent = parentOf(change.getKey());
            changedCollections.add(parent);
            if (change.getValue() == null) {
                TreeMap<String, Map<String, Object>> documents = collections.get(parent);
                if (documents != null) {
                    documents.remove(idOf(change.getKey()));
                    if (documents.isEmpty()) collections.remove(parent);
                }
            } else {
                collections.computeIfAbsent(parent, ignored -> new TreeMap<>(Values::compareStrings))
                        .put(idOf(change.getKey()), change.getValue());
            }
        }
        List<Delivery> deliveries = new ArrayList<>();
        for (Registration registration : registrations) {
            boolean affected = registration.document != null
                    ? pending.containsKey(registration.document.path())
                    : changedCollections.contains(registration.query.collectionPath());
            if (affected) {
                Delivery delivery = eventLocked(registration);
                if (delivery != null) deliveries.add(delivery);
            }
        }
        return deliveries;
    }

    /** Runs the writes (all or none) and calls the affected listeners; the Task is complete. */
    Task<Void> write(List<Write> writes) {
        List<Delivery> deliveries;
        synchronized (lock) {
            try {
                deliveries = commitLocked(writes);
            } catch (FirebaseFirestoreException e) {
                return Task.forException(e);
            }
        }
        deliver(deliveries);
        return Task.forResult(null);
    }

    Task<Void> write(Write write) {
        return write(Collections.singletonList(write));
    }

    // ---- listeners -------------------------------------------------------------------------

    private final class Registration implements ListenerRegistration {
        final DocumentReference document;
        final Query query;
        final EventListener<DocumentSnapshot> documentListener;
        final EventListener<QuerySnapshot> queryListener;
        Object lastContent = NOTHING_DELIVERED;
        volatile boolean removed;
        long deliveredSequence;

        Registration(DocumentReference document, EventListener<DocumentSnapshot> documentListener,
                     Query query, EventListener<QuerySnapshot> queryListener) {
            this.document = document;
            this.documentListener = documentListener;
            this.query = query;
            this.queryListener = queryListener;
        }

        @Override
        public void remove() {
            synchronized (lock) {
                removed = true;
                registrations.remove(this);
            }
        }
    }

    private static final class Delivery {
        final Registration registration;
        final long sequence;
        final Object snapshot;

        Delivery(Registration registration, long sequence, Object snapshot) {
            this.registration = registration;
            this.sequence = sequence;
            this.snapshot = snapshot;
        }
    }

    /** The event for a listener if what it sees differs from what it was last given, else null. */
    @SuppressWarnings("unchecked")
    private Delivery eventLocked(Registration registration) {
        Object content;
        Object snapshot;
        if (registration.document != null) {
            Map<String, Object> data = storedLocked(registration.document.path());
            content = data == null ? null : Values.copyMap(data);
            snapshot = new DocumentSnapshot(registration.document, (Map<String, Object>) content);
        } else {
            content = runQueryLocked(registration.query);
            snapshot = querySnapshot((List<Object>) content);
        }
        if (registration.lastContent != NOTHING_DELIVERED && Objects.equals(registration.lastContent, content)) return null;
        registration.lastContent = content;
        return new Delivery(registration, ++sequence, snapshot);
    }

    ListenerRegistration listen(DocumentReference document, EventListener<DocumentSnapshot> listener) {
        if (listener == null) throw new NullPointerException("Provided EventListener must not be null.");
        return register(new Registration(document, listener, null, null));
    }

    ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        if (listener == null) throw new NullPointerException("Provided EventListener must not be null.");
        return register(new Registration(null, null, query, listener));
    }

    private ListenerRegistration register(Registration registration) {
        Delivery first;
        synchronized (lock) {
            registrations.add(registration);
            first = eventLocked(registration);
        }
        deliver(Collections.singletonList(first));
        return registration;
    }

    /**
     * Calls the listeners outside the lock. An older event is never given after a newer one. If a
     * listener throws, the others are still called and the first failure is then rethrown.
     */
    @SuppressWarnings("unchecked")
    private static void deliver(List<Delivery> deliveries) {
        Throwable failure = null;
        for (Delivery delivery : deliveries) {
            Registration registration = delivery.registration;
            synchronized (registration) {
                if (registration.removed || delivery.sequence <= registration.deliveredSequence) continue;
                registration.deliveredSequence = delivery.sequence;
            }
            try {
                if (registration.document != null) {
                    // The error argument is always null here; Firestore calls the listener with a
                    // null snapshot and a FirebaseFirestoreException when a listen fails.
                    registration.documentListener.onEvent((DocumentSnapshot) delivery.snapshot, null);
                } else {
                    registration.queryListener.onEvent((QuerySnapshot) delivery.snapshot, null);
                }
            } catch (RuntimeException | Error e) {
                if (failure == null) failure = e;
            }
        }
        // The listener's exception reaches the caller of the write, the transaction or
        // addSnapshotListener; Firestore calls listeners later on another dispatch, so its writes
        // never see a listener's exception.
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
        if (failure instanceof Error) throw (Error) failure;
    }
}
