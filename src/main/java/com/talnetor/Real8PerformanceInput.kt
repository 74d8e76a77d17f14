/*
 * Counts, finish type and win flag describing one Real8 performance.
 */
package com.talnetor

data class Real8PerformanceInput(
    val finishType: Real8FinishType,
    val ballsCleared: Int,
    val innings: Int,
    val fouls: Int,
    val ballInHandConversions: Int,
    val wonMatch: Boolean,
)
