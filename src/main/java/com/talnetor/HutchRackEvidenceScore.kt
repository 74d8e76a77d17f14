/*
 * Carries a total score, five component scores and an evidence weight percentage.
 */
package com.talnetor

data class HutchRackEvidenceScore(
    val total: Int,
    val execution: Int,
    val runControl: Int,
    val defense: Int,
    val pressure: Int,
    val result: Int,
    val evidenceWeightPercent: Int
)
