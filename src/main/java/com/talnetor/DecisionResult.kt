/*
 * Carries the chosen stream action with its display title and message.
 */
package com.talnetor

data class DecisionResult(
    val action: StreamAction,
    val title: String,
    val message: String
)
