// Stand-in for ML Kit's GmsBarcodeScannerOptions (not served here): the barcode formats a scanner accepts and whether it auto-zooms.
package com.google.mlkit.vision.codescanner;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GmsBarcodeScannerOptions {
    private final Set<Integer> formats;
    private final boolean autoZoom;

    private GmsBarcodeScannerOptions(Set<Integer> formats, boolean autoZoom) {
        this.formats = Collections.unmodifiableSet(formats);
        this.autoZoom = autoZoom;
    }

    /** Empty when every format is accepted. */
    Set<Integer> formats() {
        return formats;
    }

    public static class Builder {
        private final Set<Integer> formats = new LinkedHashSet<>();
        private boolean autoZoom;

        public Builder() {
        }

        /** Replaces the accepted formats (by default every format is accepted). */
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats.clear();
            formats.add(format);
            for (int more : moreFormats) formats.add(more);
            return this;
        }

        public Builder enableAutoZoom() {
            // The flag is only recorded and nothing in this stub reads it. ML Kit's scanner zooms
            // in on distant codes when it is set.
            autoZoom = true;
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(new LinkedHashSet<>(formats), autoZoom);
        }
    }
}
