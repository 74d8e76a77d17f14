/*
 * Three severity levels for tournament alerts, from INFO to CRITICAL.
 */
package com.talnetor

enum class MegaAlertSeverity {
    INFO,
    WARNING,
    CRITICAL
}
