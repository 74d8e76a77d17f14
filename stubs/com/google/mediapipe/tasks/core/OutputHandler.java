// Stand-in for MediaPipe Tasks' OutputHandler (not served here): only its result-listener type, through which stream-mode results arrive.
package com.google.mediapipe.tasks.core;

public final class OutputHandler {
    private OutputHandler() {
    }

    public interface PureResultListener<OutputT> {
        void run(OutputT result);
    }
}
