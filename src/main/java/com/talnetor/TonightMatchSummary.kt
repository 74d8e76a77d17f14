/*
 * Display-ready fields for tonight's match, plus flags for whether check-in and going live are
 * offered.
 */
package com.talnetor

data class TonightMatchSummary(
    val opponentDisplayName: String, val startTimeLabel: String,
    val venueDisplayName: String, val tableDisplayName: String,
    val disciplineCode: String, val canCheckIn: Boolean, val canGoLive: Boolean
)
