// Stand-in for Firebase Analytics (no analytics service here): logged events are kept in memory for the local back-end replacement to count.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One process-wide instance. getInstance(context) also hands the Context to FirebaseApp when none
 * is set yet. Each logEvent keeps the name, a copy of the parameters, the time and the uid of the
 * FirebaseAuth user signed in at that moment (null when signed out). recordedEvents() and
 * resetForTests() are stand-in-only hooks, never called by app code.
 */
public final class FirebaseAnalytics {
    /** One logged event; params is an unmodifiable copy of the Bundle's entries. */
    public static final class RecordedEvent {
        public final String name;
        public final Map<String, Object> params;
        public final long timeMillis;
        public final String uid;

        RecordedEvent(String name, Map<String, Object> params, long timeMillis, String uid) {
            this.name = name;
            this.params = params;
            this.timeMillis = timeMillis;
            this.uid = uid;
        }

        @Override
        public String toString() {
            return name + params + " at " + timeMillis + " by " + uid;
        }
    }

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final List<RecordedEvent> EVENTS = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (context != null && FirebaseApp.getInstance().getApplicationContext() == null) {
            FirebaseApp.initializeApp(context);
        }
        return INSTANCE;
    }

    /**
     * Any name, null included, is kept; Firebase Analytics checks event names (letters, digits and
     * underscores, at most 40 characters) and does not log invalid ones.
     */
    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        Map<String, Object> copy = new LinkedHashMap<>();
        if (params != null) {
            for (String key : params.keySet()) copy.put(key, params.get(key));
        }
        // Firebase Analytics does not read the signed-in FirebaseAuth user; only an id given to
        // setUserId ties its events to a user.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        RecordedEvent event = new RecordedEvent(
                name,
                Collections.unmodifiableMap(copy),
                System.currentTimeMillis(),
                user == null ? null : user.getUid());
        synchronized (EVENTS) {
            EVENTS.add(event);
        }
    }

    /** A copy of every event logged so far, oldest first. */
    public static List<RecordedEvent> recordedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /** Forgets every recorded event. */
    public static void resetForTests() {
        synchronized (EVENTS) {
            EVENTS.clear();
        }
    }
}
