// Stand-in for Firestore (not served here), a small in-memory document database: the special write values (server time, increment, array union/remove, delete).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A marker put into written data in place of a value; it is worked out against the stored value
 * when the write is applied. Not allowed inside lists, nor in query values.
 */
public abstract class FieldValue {
    FieldValue() {
    }

    /** The commit time of the write, as a Timestamp. */
    public static FieldValue serverTimestamp() {
        return new ServerTimestamp();
    }

    /** Adds to a stored number (a missing or non-number value counts as absent: the result is the operand). */
    public static FieldValue increment(long l) {
        // Only the long form exists; Firestore also offers increment(double), whose result is a
        // Double.
        return new Increment(l);
    }

    /** Appends each element that the stored list does not already hold (a non-list counts as empty). */
    public static FieldValue arrayUnion(Object... elements) {
        return new ArrayUnion(parseElements(elements));
    }

    /** Removes every occurrence of each element from the stored list (a non-list becomes an empty list). */
    public static FieldValue arrayRemove(Object... elements) {
        return new ArrayRemove(parseElements(elements));
    }

    /** Removes the field; only in update() and in set() with SetOptions.merge(). */
    public static FieldValue delete() {
        return Delete.INSTANCE;
    }

    private static List<Object> parseElements(Object[] elements) {
        if (elements == null) throw new IllegalArgumentException("Provided elements must not be null");
        List<Object> parsed = new ArrayList<>();
        for (Object element : Arrays.asList(elements)) {
            parsed.add(Values.parse(element, Values.ARRAY_ELEMENT));
        }
        return Collections.unmodifiableList(parsed);
    }

    boolean isDelete() {
        return false;
    }

    /** The value to store, given the stored one (Values.MISSING when absent). Not called for delete(). */
    abstract Object applyTo(Object previous, Timestamp now);

    abstract String describe();

    private static final class ServerTimestamp extends FieldValue {
        @Override
        Object applyTo(Object previous, Timestamp now) {
            // Gives the time the write is applied in memory, so reads see it at once; in Firestore
            // the server sets it, and a snapshot with the write still pending reads the field as
            // null by default.
            return now;
        }

        @Override
        String describe() {
            return "FieldValue.serverTimestamp()";
        }
    }

    private static final class Increment extends FieldValue {
        private final long operand;

        Increment(long operand) {
            this.operand = operand;
        }

        @Override
        Object applyTo(Object previous, Timestamp now) {
            if (previous instanceof Double) return (Double) previous + operand;
            if (previous instanceof Long) {
                long base = (Long) previous;
                long sum = base + operand;
                // Saturates instead of wrapping around on overflow.
                if (((base ^ sum) & (operand ^ sum)) < 0) return base < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
                return sum;
            }
            return operand;
        }

        @Override
        String describe() {
            return "FieldValue.increment()";
        }
    }

    private static final class ArrayUnion extends FieldValue {
        private final List<Object> elements;

        ArrayUnion(List<Object> elements) {
            this.elements = elements;
        }

        @Override
        Object applyTo(Object previous, Timestamp now) {
            List<Object> result = new ArrayList<>();
            if (previous instanceof List) {
                for (Object item : (List<?>) previous) result.add(Values.copy(item));
            }
            for (Object element : elements) {
                if (!Values.containsEqual(result, element)) result.add(Values.copy(element));
            }
            return result;
        }

        @Override
        String describe() {
            return "FieldValue.arrayUnion()";
        }
    }

    private static final class ArrayRemove extends FieldValue {
        private final List<Object> elements;

        ArrayRemove(List<Object> elements) {
            this.elements = elements;
        }

        @Override
        Object applyTo(Object previous, Timestamp now) {
            List<Object> result = new ArrayList<>();
            if (previous instanceof List) {
                for (Object item : (List<?>) previous) {
                    if (!Values.containsEqual(elements, item)) result.add(Values.copy(item));
                }
            }
            return result;
        }

        @Override
        String describe() {
            return "FieldValue.arrayRemove()";
        }
    }

    private static final class Delete extends FieldValue {
        static final Delete INSTANCE = new Delete();

        @Override
        boolean isDelete() {
            return true;
        }

        @Override
        Object applyTo(Object previous, Timestamp now) {
            throw new IllegalStateException("FieldValue.delete() has no value");
        }

        @Override
        String describe() {
            return "FieldValue.delete()";
        }
    }
}
