// Stand-in for Firestore (not served here), a small in-memory document database: one document as read at one moment.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.Map;

/**
 * Field names may be dotted paths into nested maps. A missing field (or a missing document) reads
 * as null. Integers come back as Long, other numbers as Double. A typed getter on a field of
 * another type throws a RuntimeException, as Firestore does. Every read returns a fresh copy.
 */
public class DocumentSnapshot {
    /**
     * No SnapshotMetadata is kept and getMetadata() is absent, while Firestore's snapshots report
     * pending writes and cache origin through it.
     */
    private final DocumentReference reference;
    private final Map<String, Object> data;

    /** data: a private copy, null when the document does not exist. */
    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public DocumentReference getReference() {
        return reference;
    }

    public String getId() {
        return reference.getId();
    }

    /** All fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : Values.copyMap(data);
    }

    public Object get(String field) {
        Object value = Values.get(data, field);
        return value == Values.MISSING ? null : Values.copy(value);
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Long getLong(String field) {
        Number number = typed(field, Number.class);
        return number == null ? null : number.longValue();
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value == null) return null;
        if (!type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{path=" + reference.path() + ", data=" + data + "}";
    }
}
