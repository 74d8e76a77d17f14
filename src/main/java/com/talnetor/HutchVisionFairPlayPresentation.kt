/*
 * Holds ready-to-display strings and a verified flag that the evidence card renders unchanged.
 */
package com.talnetor

data class HutchVisionFairPlayPresentation(
    val badge: String,
    val headline: String,
    val detail: String,
    val confidenceLabel: String,
    val streamedLabel: String,
    val cameraCoverageLabel: String,
    val interruptionLabel: String,
    val verified: Boolean
)
