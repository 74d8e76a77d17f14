// Stand-in for MediaPipe Tasks' Classifications (not served here): the categories of one classifier head.
package com.google.mediapipe.tasks.components.containers;

import java.util.Collections;
import java.util.List;

public final class Classifications {
    /**
     * MediaPipe also gives each head a headIndex and an optional headName; this stub does not.
     */
    private final List<Category> categories;

    Classifications(List<Category> categories) {
        this.categories = Collections.unmodifiableList(categories);
    }

    public List<Category> categories() {
        return categories;
    }
}
