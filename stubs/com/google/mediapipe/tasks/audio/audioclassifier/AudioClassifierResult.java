// Stand-in for MediaPipe Tasks' AudioClassifierResult (not served here): the classification results for one audio block.
package com.google.mediapipe.tasks.audio.audioclassifier;

import com.google.mediapipe.tasks.components.containers.ClassificationResult;
import java.util.Collections;
import java.util.List;

/**
 * MediaPipe's result also carries timestampMs(); this stub has only the list.
 */
public final class AudioClassifierResult {
    private final List<ClassificationResult> classificationResults;

    AudioClassifierResult(List<ClassificationResult> classificationResults) {
        this.classificationResults = Collections.unmodifiableList(classificationResults);
    }

    public List<ClassificationResult> classificationResults() {
        return classificationResults;
    }
}
