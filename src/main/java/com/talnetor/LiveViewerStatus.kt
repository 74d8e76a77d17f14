/*
 * Enumerates four statuses, LIVE, TEST, ENDED and FINAL, with no data attached.
 */
package com.talnetor

enum class LiveViewerStatus {
    LIVE,
    TEST,
    ENDED,
    FINAL
}
