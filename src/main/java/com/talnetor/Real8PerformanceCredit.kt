/*
 * Credit result holding the win and earned-finish flags, the percent, and the reason text.
 */
package com.talnetor

data class Real8PerformanceCredit(
    val standingsWin: Boolean,
    val earnedFinish: Boolean,
    val performanceCreditPercent: Int,
    val reason: String,
)
