/*
 * Starts the Play services code scanner, limited to QR codes, and reports through one callback as
 * either a trimmed value with a null error or a null value with an error message, for success,
 * cancellation and failure alike.
 */
package com.talnetor

import android.content.Context
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

class BilliardHutchSmartTableScanner(context: Context) {
    /**
     * Only the QR format is decoded, and auto-zoom lets the scanner enlarge small or distant
     * codes.
     */
    private val scanner: GmsBarcodeScanner = GmsBarcodeScanning.getClient(
        context,
        GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
    )

    fun scan(onComplete: (String?, String?) -> Unit) {
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                val rawValue = barcode.rawValue?.trim().orEmpty()
                // A null rawValue becomes empty after orEmpty, so missing and whitespace-only
                // payloads both reach this error.
                if (rawValue.isBlank()) {
                    onComplete(null, "QR CODE DID NOT CONTAIN A BILLIARDHUTCH TABLE LINK")
                } else {
                    onComplete(rawValue, null)
                }
            }
            .addOnCanceledListener { onComplete(null, "SCAN CANCELLED") }
            .addOnFailureListener { error ->
                onComplete(
                    null,
                    error.localizedMessage
                        ?.takeIf { it.isNotBlank() }
                        ?.take(160)
                        ?.uppercase()
                        ?: "SMART TABLE CAMERA SCANNER COULD NOT START"
                )
            }
    }
}
