// Stand-in for FirebaseApp (no Firebase project here): only holds the application Context. The host sets it with initializeApp(context); FirebaseAnalytics.getInstance(context) also sets it if unset; otherwise it is looked up lazily from the running process.
package com.google.firebase;

import android.content.Context;

/**
 * The one app of the process. Nothing in the app initializes Firebase itself, so the Context
 * comes from, in this order: the last initializeApp(context) call (the host or a test sets it),
 * the first FirebaseAnalytics.getInstance(context) call (MainActivity.onCreate makes one), or the
 * process's current Application (android.app.ActivityThread.currentApplication(), read by
 * reflection; Robolectric sets it up before a test runs).
 */
public final class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();
    private static volatile Context context;

    private FirebaseApp() {
    }

    /** Records the Context (its application Context when it has one) and returns the app. */
    public static FirebaseApp initializeApp(Context given) {
        if (given != null) {
            Context app = given.getApplicationContext();
            context = app != null ? app : given;
        }
        // Always returns the one instance, while Firebase returns null when the app's resources
        // lack the default options.
        return INSTANCE;
    }

    /**
     * Works even when nothing has been initialized, unlike Firebase, which throws
     * IllegalStateException if the default app is not initialized.
     */
    public static FirebaseApp getInstance() {
        return INSTANCE;
    }

    /** Null only when nothing set a Context and no Application is running. */
    public Context getApplicationContext() {
        Context current = context;
        if (current == null) {
            current = currentApplication();
            if (current != null) context = current;
        }
        return current;
    }

    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
            return app instanceof Context ? (Context) app : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
