// Stand-in for Firestore (not served here), a small in-memory document database: the merge option of set().
package com.google.firebase.firestore;

/** merge(): set() then only replaces the fields named in the data (nested maps merged field by field). */
public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    /**
     * Firestore's mergeFields() and mergeFieldPaths() options are missing here.
     */
    public static SetOptions merge() {
        return MERGE;
    }
}
