/*
 * One tournament alert with ID, severity, title and detail text.
 */
package com.talnetor

data class MegaTournamentAlert(
    val id: String,
    val severity: MegaAlertSeverity,
    val title: String,
    val detail: String
)
