// Stand-in for ML Kit's Google code scanner (not served here): no camera; a scan reads the QR text from the system property talnetor.scanner.qr.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * startScan() takes the value of the system property {@value #QR_PROPERTY} at scan time: when it
 * is set and not empty the task succeeds with a QR Barcode whose raw value is that text, and the
 * property is cleared (one value serves one scan). Otherwise, or when the options do not accept
 * QR codes, the task is canceled, as when the user closes the scanner.
 */
public class GmsBarcodeScanner {
    static final String QR_PROPERTY = "talnetor.scanner.qr";
    private static final Object PROPERTY_LOCK = new Object();

    private final GmsBarcodeScannerOptions options;

    GmsBarcodeScanner(GmsBarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<Barcode> startScan() {
        if (!options.formats().isEmpty() && !options.formats().contains(Barcode.FORMAT_QR_CODE)) {
            return Task.forCanceled();
        }
        String value;
        // The lock makes reading and clearing the property one step, so two scans started together
        // cannot both take the same value. ML Kit opens its own scanner screen instead.
        synchronized (PROPERTY_LOCK) {
            value = System.getProperty(QR_PROPERTY);
            if (value == null || value.isEmpty()) return Task.forCanceled();
            System.clearProperty(QR_PROPERTY);
        }
        return Task.forResult(new Barcode(Barcode.FORMAT_QR_CODE, value));
    }
}
