// Stand-in for Firestore (not served here), a small in-memory document database: how written values are checked, copied, applied, compared and read back.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stored values are only: null, Boolean, Long, Double, String, Timestamp, DocumentReference,
 * List (ArrayList) and Map<String, Object> (HashMap). Everything written is turned into these
 * (Integer/Short/Byte become Long, Float becomes Double, Date becomes Timestamp, an enum becomes
 * its name, any other object becomes the map of its getters and public fields) and deep-copied,
 * so later changes by the caller never reach the database.
 */
final class Values {
    /** How a value is being written; decides which FieldValue markers are allowed. */
    static final int SET = 0;           // set() without merge, and values nested in update() data
    static final int MERGE = 1;         // set() with merge: delete() allowed at any depth
    static final int UPDATE = 2;        // a top-level value of update(): delete() allowed here only
    static final int ARRAY_ELEMENT = 3; // directly inside a list: no markers, no nested lists
    static final int PLAIN = 4;         // query values and maps inside lists: no markers

    /** Marks a field that is not there (as opposed to one that holds null). */
    static final Object MISSING = new Object() {
        @Override
        public String toString() {
            return "<missing>";
        }
    };

    private Values() {
    }

    // ---- writing ---------------------------------------------------------------------------

    static Object parse(Object value, int mode) {
        if (value == null || value instanceof Boolean || value instanceof String || value instanceof Long
                || value instanceof Double || value instanceof Timestamp || value instanceof DocumentReference) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Number) {
            throw new IllegalArgumentException("Numbers of type " + value.getClass().getSimpleName()
                    + " are not supported, please use an int, long, float or double");
        }
        if (value instanceof Character) {
            throw new IllegalArgumentException("Characters are not supported, please use Strings");
        }
        if (value instanceof Date) {
            long millis = ((Date) value).getTime();
            long seconds = Math.floorDiv(millis, 1000L);
            int nanos = (int) Math.floorMod(millis, 1000L) * 1_000_000;
            return new Timestamp(seconds, nanos);
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof FieldValue) {
            FieldValue marker = (FieldValue) value;
            if (mode == ARRAY_ELEMENT || mode == PLAIN) {
                throw new IllegalArgumentException(marker.describe() + " is not supported inside arrays or in queries");
            }
            if (marker.isDelete() && mode == SET) {
                throw new IllegalArgumentException("FieldValue.delete() can only be used with update() and set() with "
                        + "SetOptions.merge(), and in update() only at the top level of the data");
            }
            return marker;
        }
        if (value instanceof Map) {
            int childMode = mode == MERGE ? MERGE : (mode == ARRAY_ELEMENT || mode == PLAIN) ? PLAIN : SET;
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                result.put((String) entry.getKey(), parse(entry.getValue(), childMode));
            }
            return result;
        }
        if (value instanceof List) {
            if (mode == ARRAY_ELEMENT) throw new IllegalArgumentException("Nested arrays are not supported");
            List<Object> result = new ArrayList<>();
            for (Object element : (List<?>) value) result.add(parse(element, ARRAY_ELEMENT));
            return result;
        }
        if (value instanceof Collection) {
            throw new IllegalArgumentException("Serializing Collections is not supported, please use Lists instead");
        }
        if (value.getClass().isArray()) {
            throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        }
        // An object that contains itself recurses here until the stack overflows, unlike
        // Firestore, which stops at a depth of 500 with an error.
        return parse(beanToMap(value), mode);
    }

    /** The data of set()/add(): a map, or an object whose getters and public fields become the fields. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parseDocument(Object data, int mode) {
        if (data == null) throw new NullPointerException("Provided data must not be null.");
        Object parsed = parse(data, mode);
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable object, but it was "
                    + data.getClass().getName());
        }
        return (Map<String, Object>) parsed;
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> result = new TreeMap<>();
        for (Method method : bean.getClass().getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                    || method.getDeclaringClass() == Object.class) {
                continue;
            }
            String name = method.getName();
            String property = null;
            if (name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2
                    && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                property = name.substring(2);
            }
            if (property == null) continue;
            property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
            try {
                result.put(property, method.invoke(bean));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not read property " + property + " of " + bean.getClass().getName(), e);
            }
        }
        for (Field field : bean.getClass().getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || result.containsKey(field.getName())) continue;
            try {
                result.put(field.getName(), field.get(bean));
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Could not read field " + field.getName() + " of " + bean.getClass().getName(), e);
            }
        }
        if (result.isEmpty()) {
            throw new IllegalArgumentException("No properties to serialize found on class " + bean.getClass().getName());
        }
        return result;
    }

    /** A parsed value with its FieldValue markers worked out; previous is the stored value or MISSING. */
    @SuppressWarnings("unchecked")
    static Object resolve(Object parsed, Object previous, Timestamp now) {
        if (parsed instanceof FieldValue) return ((FieldValue) parsed).applyTo(previous, now);
        if (parsed instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) parsed).entrySet()) {
                result.put(entry.getKey(), resolve(entry.getValue(), MISSING, now));
            }
            return result;
        }
        return copy(parsed);
    }

    /** set() with merge: each named field is replaced, nested maps are merged field by field. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> data, Timestamp now) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Object current = target.containsKey(key) ? target.get(key) : MISSING;
            if (value instanceof FieldValue && ((FieldValue) value).isDelete()) {
                target.remove(key);
            } else if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
                boolean existed = current instanceof Map;
                Map<String, Object> child = existed ? (Map<String, Object>) current : new HashMap<>();
                merge(child, (Map<String, Object>) value, now);
                if (existed || !child.isEmpty()) target.put(key, child);
            } else {
                target.put(key, resolve(value, current, now));
            }
        }
    }

    /** update(): writes one dotted field path, creating (or replacing non-map) parents on the way. */
    @SuppressWarnings("unchecked")
    static void setPath(Map<String, Object> target, List<String> path, Object value, Timestamp now) {
        boolean delete = value instanceof FieldValue && ((FieldValue) value).isDelete();
        Map<String, Object> node = target;
        for (int i = 0; i < path.size() - 1; i++) {
            Object child = node.get(path.get(i));
            if (!(child instanceof Map)) {
                if (delete) return;
                child = new HashMap<String, Object>();
                node.put(path.get(i), child);
            }
            node = (Map<String, Object>) child;
        }
        String last = path.get(path.size() - 1);
        if (delete) {
            node.remove(last);
        } else {
            node.put(last, resolve(value, node.containsKey(last) ? node.get(last) : MISSING, now));
        }
    }

    /** A deep copy of a stored value (maps as HashMap, lists as ArrayList). */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                result.put(entry.getKey(), copy(entry.getValue()));
            }
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object element : (List<?>) value) result.add(copy(element));
            return result;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> map) {
        return (Map<String, Object>) copy(map);
    }

    // ---- field paths -----------------------------------------------------------------------

    /** "a.b.c" into its segments; empty segments are rejected. */
    static List<String> fieldPath(String path) {
        // This stub accepts '~', '*', '/', '[' and ']' in a dotted path, unlike Firestore, which
        // rejects them there and needs FieldPath.of() for such names.
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Invalid field path. Provided path must not be empty.");
        List<String> segments = Arrays.asList(path.split("\\.", -1));
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid field path (" + path + "). Paths must not be empty, begin with '.', end with '.', or contain '..'");
            }
        }
        return segments;
    }

    /** The value at a dotted field path, or MISSING. */
    static Object get(Map<String, Object> data, String path) {
        if (data == null) return MISSING;
        Object node = data;
        for (String segment : fieldPath(path)) {
            if (!(node instanceof Map) || !((Map<?, ?>) node).containsKey(segment)) return MISSING;
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    // ---- comparing (Firestore's order: null, booleans, numbers, timestamps, strings, references, arrays, maps) --

    static int typeOrder(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Long || value instanceof Double) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        if (value instanceof DocumentReference) return 6;
        if (value instanceof List) return 8;
        if (value instanceof Map) return 9;
        throw new IllegalStateException("Unexpected stored value " + value.getClass().getName());
    }

    static boolean isNaN(Object value) {
        return value instanceof Double && ((Double) value).isNaN();
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int typeA = typeOrder(a);
        int typeB = typeOrder(b);
        if (typeA != typeB) return Integer.compare(typeA, typeB);
        switch (typeA) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return compareNumbers((Number) a, (Number) b);
            case 3: {
                Timestamp x = (Timestamp) a;
                Timestamp y = (Timestamp) b;
                int bySeconds = Long.compare(x.getSeconds(), y.getSeconds());
                return bySeconds != 0 ? bySeconds : Integer.compare(x.getNanoseconds(), y.getNanoseconds());
            }
            case 4:
                return compareStrings((String) a, (String) b);
            case 6:
                return comparePaths(((DocumentReference) a).path(), ((DocumentReference) b).path());
            case 8: {
                List<?> x = (List<?>) a;
                List<?> y = (List<?>) b;
                for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                    int c = compare(x.get(i), y.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(x.size(), y.size());
            }
            default: {
                TreeMap<String, Object> x = new TreeMap<>(Values::compareStrings);
                x.putAll((Map<String, Object>) a);
                TreeMap<String, Object> y = new TreeMap<>(Values::compareStrings);
                y.putAll((Map<String, Object>) b);
                List<Map.Entry<String, Object>> ex = new ArrayList<>(x.entrySet());
                List<Map.Entry<String, Object>> ey = new ArrayList<>(y.entrySet());
                for (int i = 0; i < Math.min(ex.size(), ey.size()); i++) {
                    int c = compareStrings(ex.get(i).getKey(), ey.get(i).getKey());
                    if (c != 0) return c;
                    c = compare(ex.get(i).getValue(), ey.get(i).getValue());
                    if (c != 0) return c;
                }
                return Integer.compare(ex.size(), ey.size());
            }
        }
    }

    /** Long and Double compare by exact value; NaN sorts before every other number. */
    static int compareNumbers(Number a, Number b) {
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        boolean nanA = a instanceof Double && ((Double) a).isNaN();
        boolean nanB = b instanceof Double && ((Double) b).isNaN();
        if (nanA || nanB) return nanA == nanB ? 0 : nanA ? -1 : 1;
        double x = a.doubleValue();
        double y = b.doubleValue();
        if (x < y) return -1;
        if (x > y) return 1;
        if (Double.isInfinite(x)) return 0;
        return exact(a).compareTo(exact(b));
    }

    private static BigDecimal exact(Number n) {
        return n instanceof Long ? BigDecimal.valueOf((Long) n) : new BigDecimal(n.doubleValue());
    }

    /** By Unicode code point (the order of the UTF-8 bytes). */
    static int compareStrings(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int x = a.codePointAt(i);
            int y = b.codePointAt(j);
            if (x != y) return Integer.compare(x, y);
            i += Character.charCount(x);
            j += Character.charCount(y);
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }

    /** Document paths compare segment by segment. */
    static int comparePaths(String a, String b) {
        String[] x = a.split("/");
        String[] y = b.split("/");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = compareStrings(x[i], y[i]);
            if (c != 0) return c;
        }
        return Integer.compare(x.length, y.length);
    }

    static boolean equal(Object a, Object b) {
        return typeOrder(a) == typeOrder(b) && compare(a, b) == 0;
    }

    static boolean containsEqual(List<?> list, Object value) {
        for (Object item : list) {
            if (equal(item, value)) return true;
        }
        return false;
    }
}
