// Stand-in for ML Kit's GmsBarcodeScanning (not served here): hands out the stand-in code scanner.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public final class GmsBarcodeScanning {
    private GmsBarcodeScanning() {
    }

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        if (context == null) throw new IllegalArgumentException("A context is required");
        if (options == null) throw new IllegalArgumentException("Options are required");
        return new GmsBarcodeScanner(options);
    }
}
