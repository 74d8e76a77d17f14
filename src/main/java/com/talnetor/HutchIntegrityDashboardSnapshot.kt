/*
 * Holds dashboard-wide match totals for each kind of evidence, the per-player evidence rows, and a
 * flag for whether advanced evidence is available.
 */
package com.talnetor

data class HutchIntegrityDashboardSnapshot(
    val players: List<HutchIntegrityPlayerEvidence>,
    val totalMatches: Int,
    val streamedMatches: Int,
    val partialStreamMatches: Int,
    val operatorVerifiedMatches: Int,
    val scoreOnlyMatches: Int,
    val pendingMatches: Int,
    val visionEvidenceMatches: Int,
    val advancedEvidenceAvailable: Boolean
)
