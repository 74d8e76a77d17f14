// Stand-in for MediaPipe Tasks' AudioData (not served here): a fixed-size buffer of float samples that keeps the most recently loaded ones.
package com.google.mediapipe.tasks.components.containers;

/**
 * Unlike MediaPipe's AudioData, there is no load(float[]), getBuffer() or getFormat(), so loaded
 * samples are never read back.
 */
public final class AudioData {
    private final AudioDataFormat format;
    private final float[] buffer;

    private AudioData(AudioDataFormat format, int sampleCounts) {
        this.format = format;
        this.buffer = new float[sampleCounts * format.numOfChannels];
    }

    /** Room for sampleCounts samples per channel; throws IllegalArgumentException for a count below 1. */
    public static AudioData create(AudioDataFormat format, int sampleCounts) {
        if (format == null) throw new IllegalArgumentException("An audio format is required");
        if (sampleCounts < 1) throw new IllegalArgumentException("Sample count must be positive: " + sampleCounts);
        return new AudioData(format, sampleCounts);
    }

    /**
     * Appends 16-bit samples (interleaved when there are several channels), scaled to -1..1. When
     * more arrive than fit, only the latest are kept.
     */
    public void load(short[] src) {
        if (src.length % format.numOfChannels != 0) {
            throw new IllegalArgumentException("Sample count " + src.length + " is not a multiple of "
                    + format.numOfChannels + " channels");
        }
        int count = Math.min(src.length, buffer.length);
        int keep = buffer.length - count;
        System.arraycopy(buffer, count, buffer, 0, keep);
        int from = src.length - count;
        for (int i = 0; i < count; i++) {
            buffer[keep + i] = src[from + i] / 32768f;
        }
    }

    public static final class AudioDataFormat {
        private final int numOfChannels;
        private final int sampleRate;

        private AudioDataFormat(int numOfChannels, int sampleRate) {
            this.numOfChannels = numOfChannels;
            this.sampleRate = sampleRate;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private int numOfChannels = 1;
            private int sampleRate;

            private Builder() {
            }

            public Builder setNumOfChannels(int value) {
                numOfChannels = value;
                return this;
            }

            public Builder setSampleRate(int value) {
                sampleRate = value;
                return this;
            }

            /** Throws IllegalArgumentException for fewer than one channel or a non-positive sample rate. */
            public AudioDataFormat build() {
                if (numOfChannels < 1) throw new IllegalArgumentException("At least one channel is required");
                if (sampleRate <= 0) throw new IllegalArgumentException("Sample rate must be positive: " + sampleRate);
                return new AudioDataFormat(numOfChannels, sampleRate);
            }
        }
    }
}
