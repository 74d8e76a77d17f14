// Stand-in for MediaPipe Tasks' ErrorListener (not served here): receives errors of a task running in stream mode.
package com.google.mediapipe.tasks.core;

public interface ErrorListener {
    void onError(RuntimeException e);
}
