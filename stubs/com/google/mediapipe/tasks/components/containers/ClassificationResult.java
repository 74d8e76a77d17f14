// Stand-in for MediaPipe Tasks' ClassificationResult (not served here): the classifications of every head for one piece of input.
package com.google.mediapipe.tasks.components.containers;

import java.util.Collections;
import java.util.List;

public final class ClassificationResult {
    /**
     * MediaPipe's result also carries an optional timestampMs, which this stub lacks.
     */
    private final List<Classifications> classifications;

    ClassificationResult(List<Classifications> classifications) {
        this.classifications = Collections.unmodifiableList(classifications);
    }

    public List<Classifications> classifications() {
        return classifications;
    }
}
