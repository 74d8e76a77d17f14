// Stand-in for ML Kit's Barcode (not served here): a scanned code's format and raw text.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    /**
     * The format is stored but cannot be read here; ML Kit's Barcode returns it through
     * getFormat().
     */
    private final int format;
    private final String rawValue;

    /** Not called by the app; the stand-in scanner builds its results with it. */
    public Barcode(int format, String rawValue) {
        this.format = format;
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
