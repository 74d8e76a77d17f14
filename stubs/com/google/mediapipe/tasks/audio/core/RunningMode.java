// Stand-in for MediaPipe Tasks' audio RunningMode (not served here): whole clips or a live stream.
package com.google.mediapipe.tasks.audio.core;

public enum RunningMode {
    AUDIO_CLIPS,
    AUDIO_STREAM
}
