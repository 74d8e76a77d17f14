// Stand-in for MediaPipe Tasks' AudioClassifier (not served here): no model is loaded or run; every audio block classifies to an empty result (no categories).
package com.google.mediapipe.tasks.audio.audioclassifier;

import android.content.Context;
import com.google.mediapipe.tasks.audio.core.RunningMode;
import com.google.mediapipe.tasks.components.containers.AudioData;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler;
import java.util.Collections;

/**
 * In AUDIO_STREAM mode classifyAsync hands the (empty) result to the result listener on the calling
 * thread. Timestamps must increase strictly; calls after close() throw IllegalStateException.
 */
public final class AudioClassifier {
    private final AudioClassifierOptions options;
    private long lastTimestampMs = Long.MIN_VALUE;
    private boolean closed;

    private AudioClassifier(AudioClassifierOptions options) {
        this.options = options;
    }

    /**
     * The model named in the base options is never opened or checked here, so a missing or
     * unreadable model file does not fail creation as it would in MediaPipe.
     */
    public static AudioClassifier createFromOptions(Context context, AudioClassifierOptions options) {
        if (context == null) throw new IllegalArgumentException("A context is required");
        if (options == null) throw new IllegalArgumentException("Options are required");
        return new AudioClassifier(options);
    }

    /**
     * Nothing is classified, so maxResults, scoreThreshold and the base options have no effect and
     * the error listener is never called. MediaPipe's classify(AudioData) for AUDIO_CLIPS mode is
     * also absent, so a classifier built in that mode can do nothing here.
     */
    public void classifyAsync(AudioData audioBlock, long timestampMs) {
        OutputHandler.PureResultListener<AudioClassifierResult> listener;
        synchronized (this) {
            if (closed) throw new IllegalStateException("The audio classifier is closed");
            if (options.runningMode != RunningMode.AUDIO_STREAM) {
                throw new IllegalStateException("classifyAsync needs RunningMode.AUDIO_STREAM");
            }
            if (audioBlock == null) throw new IllegalArgumentException("Audio data is required");
            if (timestampMs <= lastTimestampMs) {
                throw new IllegalArgumentException("Timestamp " + timestampMs
                        + " is not after the previous one, " + lastTimestampMs);
            }
            lastTimestampMs = timestampMs;
            listener = options.resultListener;
        }
        listener.run(new AudioClassifierResult(Collections.emptyList()));
    }

    public synchronized void close() {
        closed = true;
    }

    public static final class AudioClassifierOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;
        final Integer maxResults;
        final Float scoreThreshold;
        final OutputHandler.PureResultListener<AudioClassifierResult> resultListener;
        final ErrorListener errorListener;

        private AudioClassifierOptions(Builder builder) {
            baseOptions = builder.baseOptions;
            runningMode = builder.runningMode;
            maxResults = builder.maxResults;
            scoreThreshold = builder.scoreThreshold;
            resultListener = builder.resultListener;
            errorListener = builder.errorListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * MediaPipe's builder also offers setDisplayNamesLocale, setCategoryAllowlist and
         * setCategoryDenylist, which this stub lacks.
         */
        public static final class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode = RunningMode.AUDIO_CLIPS;
            private Integer maxResults;
            private Float scoreThreshold;
            private OutputHandler.PureResultListener<AudioClassifierResult> resultListener;
            private ErrorListener errorListener;

            private Builder() {
            }

            public Builder setBaseOptions(BaseOptions value) {
                baseOptions = value;
                return this;
            }

            public Builder setRunningMode(RunningMode value) {
                runningMode = value;
                return this;
            }

            public Builder setMaxResults(Integer value) {
                maxResults = value;
                return this;
            }

            public Builder setScoreThreshold(Float value) {
                scoreThreshold = value;
                return this;
            }

            public Builder setResultListener(OutputHandler.PureResultListener<AudioClassifierResult> value) {
                resultListener = value;
                return this;
            }

            public Builder setErrorListener(ErrorListener value) {
                errorListener = value;
                return this;
            }

            /**
             * Throws IllegalArgumentException without base options, for a non-positive maxResults,
             * and when AUDIO_STREAM mode has no result listener or another mode has one.
             */
            public AudioClassifierOptions build() {
                if (baseOptions == null) throw new IllegalArgumentException("Base options are required");
                if (runningMode == null) throw new IllegalArgumentException("A running mode is required");
                if (maxResults != null && maxResults <= 0) {
                    throw new IllegalArgumentException("maxResults must be positive: " + maxResults);
                }
                boolean streaming = runningMode == RunningMode.AUDIO_STREAM;
                if (streaming && resultListener == null) {
                    throw new IllegalArgumentException("AUDIO_STREAM mode needs a result listener");
                }
                if (!streaming && resultListener != null) {
                    throw new IllegalArgumentException("A result listener is only used in AUDIO_STREAM mode");
                }
                return new AudioClassifierOptions(this);
            }
        }
    }
}
