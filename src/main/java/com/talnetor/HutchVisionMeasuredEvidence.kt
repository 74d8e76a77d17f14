/*
 * Plain measured streaming figures: durations in milliseconds as Long, coverage as an integer
 * percent.
 */
package com.talnetor

data class HutchVisionMeasuredEvidence(
    val scheduledDurationMs: Long,
    val streamedDurationMs: Long,
    val cameraCoveragePercent: Int,
    val unexplainedInterruptions: Int
)
