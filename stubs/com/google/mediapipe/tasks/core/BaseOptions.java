// Stand-in for MediaPipe Tasks' BaseOptions (not served here): holds the model asset path; no model is loaded.
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
    private final String modelAssetPath;

    private BaseOptions(String modelAssetPath) {
        this.modelAssetPath = modelAssetPath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String modelAssetPath;

        private Builder() {
        }

        public Builder setModelAssetPath(String value) {
            modelAssetPath = value;
            return this;
        }

        /** Throws IllegalArgumentException when no model asset path was set. */
        public BaseOptions build() {
            if (modelAssetPath == null || modelAssetPath.isEmpty()) {
                throw new IllegalArgumentException("A model asset path must be set");
            }
            return new BaseOptions(modelAssetPath);
        }
    }
}
