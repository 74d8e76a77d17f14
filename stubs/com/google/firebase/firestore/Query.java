// Stand-in for Firestore (not served here), a small in-memory document database: a filtered, ordered, limited view of one collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Immutable; each call returns a new query. Matches only the direct documents of the collection.
 * Order: the orderBy fields in their direction (a document lacking one is left out), then document id
 * in the last field's direction;
 * without orderBy, a whereGreaterThan field orders first. Values compare as in Firestore
 * (numbers by value whether Long or Double; a range filter only matches values of its own type).
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    /**
     * Only equality, array-contains and greater-than filters exist, each taking a field name
     * string; Firestore's Query also has less-than, in, not-in, not-equal and array-contains-any
     * filters, and FieldPath overloads.
     */
    private static final int EQUAL = 0;
    private static final int ARRAY_CONTAINS = 1;
    private static final int GREATER_THAN = 2;

    private static final class Filter {
        final int op;
        final String field;
        final Object value;

        Filter(int op, String field, Object value) {
            this.op = op;
            this.field = field;
            this.value = value;
        }

        boolean matches(Map<String, Object> data) {
            Object stored = Values.get(data, field);
            if (stored == Values.MISSING) return false;
            switch (op) {
                case EQUAL:
                    return Values.equal(stored, value);
                case ARRAY_CONTAINS:
                    return stored instanceof List && Values.containsEqual((List<?>) stored, value);
                default:
                    return Values.typeOrder(stored) == Values.typeOrder(value)
                            && !Values.isNaN(stored) && !Values.isNaN(value)
                            && Values.compare(stored, value) > 0;
            }
        }
    }

    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final List<Filter> filters;
    private final List<String> orderBy;
    private final List<Direction> directions;
    private final List<Object> startAt;
    private final List<Object> endAt;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null, null, -1);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Filter> filters, List<String> orderBy,
                  List<Direction> directions, List<Object> startAt, List<Object> endAt, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orderBy = orderBy;
        this.directions = directions;
        this.startAt = startAt;
        this.endAt = endAt;
        this.limit = limit;
    }

    FirebaseFirestore firestore() {
        return firestore;
    }

    String collectionPath() {
        return collectionPath;
    }

    private Query withFilter(int op, String field, Object value) {
        Values.fieldPath(field);
        List<Filter> more = new ArrayList<>(filters);
        more.add(new Filter(op, field, Values.parse(value, Values.PLAIN)));
        return new Query(firestore, collectionPath, Collections.unmodifiableList(more), orderBy, directions, startAt, endAt, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        return withFilter(EQUAL, field, value);
    }

    public Query whereArrayContains(String field, Object value) {
        return withFilter(ARRAY_CONTAINS, field, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        if (value == null) throw new IllegalArgumentException("Invalid Query. Null only supports comparisons via whereEqualTo() and whereNotEqualTo().");
        return withFilter(GREATER_THAN, field, value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Values.fieldPath(field);
        if (startAt != null || endAt != null) {
            throw new IllegalArgumentException("Invalid query. You must not call Query.startAt() or Query.endAt() before calling Query.orderBy().");
        }
        List<String> more = new ArrayList<>(orderBy);
        more.add(field);
        List<Direction> moreDirections = new ArrayList<>(directions);
        moreDirections.add(direction);
        return new Query(firestore, collectionPath, filters, Collections.unmodifiableList(more),
                Collections.unmodifiableList(moreDirections), startAt, endAt, limit);
    }

    /** Starts at the first document whose orderBy values are at or after these (one value per orderBy, in order). */
    public Query startAt(Object... fieldValues) {
        // Cursors take field values only; Firestore also accepts a DocumentSnapshot here and
        // offers startAfter(), endBefore() and limitToLast(), which this stub lacks.
        return new Query(firestore, collectionPath, filters, orderBy, directions, cursor("startAt", fieldValues), endAt, limit);
    }

    /** Ends at the last document whose orderBy values are at or before these. */
    public Query endAt(Object... fieldValues) {
        return new Query(firestore, collectionPath, filters, orderBy, directions, startAt, cursor("endAt", fieldValues), limit);
    }

    private List<Object> cursor(String name, Object[] fieldValues) {
        Object[] values = fieldValues == null ? new Object[] {null} : fieldValues;
        if (values.length > orderBy.size()) {
            throw new IllegalArgumentException("Too many arguments provided to " + name
                    + "(). The number of arguments must be less than or equal to the number of orderBy() clauses.");
        }
        List<Object> parsed = new ArrayList<>();
        for (Object value : Arrays.asList(values)) parsed.add(Values.parse(value, Values.PLAIN));
        return Collections.unmodifiableList(parsed);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, collectionPath, filters, orderBy, directions, startAt, endAt, limit);
    }

    /** Complete on return. */
    public Task<QuerySnapshot> get() {
        // Firestore completes this Task later, after a read from its cache or the server.
        return Task.forResult(firestore.read(this));
    }

    /** Called at once with the current results, then whenever the results (or their data) change. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        // Only this overload exists; Firestore also takes an Executor, an Activity or
        // MetadataChanges, and calls the listener later on the main thread rather than before this
        // returns.
        return firestore.listen(this, listener);
    }

    /** The matching documents (id → fields) of one collection's documents, in query order. */
    List<Map.Entry<String, Map<String, Object>>> select(Map<String, Map<String, Object>> documents) {
        List<String> order = new ArrayList<>(orderBy);
        if (order.isEmpty()) {
            TreeSet<String> inequalities = new TreeSet<>(Values::compareStrings);
            for (Filter filter : filters) {
                if (filter.op == GREATER_THAN) inequalities.add(filter.field);
            }
            order.addAll(inequalities);
        }
        List<Map.Entry<String, Map<String, Object>>> matches = new ArrayList<>();
        candidates:
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            for (Filter filter : filters) {
                if (!filter.matches(document.getValue())) continue candidates;
            }
            for (String field : order) {
                if (Values.get(document.getValue(), field) == Values.MISSING) continue candidates;
            }
            if (startAt != null && compareToCursor(document.getValue(), order, startAt) < 0) continue;
            if (endAt != null && compareToCursor(document.getValue(), order, endAt) > 0) continue;
            matches.add(document);
        }
        matches.sort((a, b) -> {
            for (int i = 0; i < order.size(); i++) {
                int c = Values.compare(Values.get(a.getValue(), order.get(i)), Values.get(b.getValue(), order.get(i)));
                if (c != 0) return descending(i) ? -c : c;
            }
            int c = Values.compareStrings(a.getKey(), b.getKey());
            return descending(order.size() - 1) ? -c : c;
        });
        if (limit > 0 && matches.size() > limit) return new ArrayList<>(matches.subList(0, (int) limit));
        return matches;
    }

    private boolean descending(int index) {
        return index >= 0 && index < directions.size() && directions.get(index) == Direction.DESCENDING;
    }

    private int compareToCursor(Map<String, Object> data, List<String> order, List<Object> cursor) {
        for (int i = 0; i < cursor.size(); i++) {
            int c = Values.compare(Values.get(data, order.get(i)), cursor.get(i));
            if (c != 0) return descending(i) ? -c : c;
        }
        return 0;
    }
}
