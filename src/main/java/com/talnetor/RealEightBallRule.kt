/*
 * Holds one rule's number, title and text, with optional flag and keywords.
 */
package com.talnetor

data class RealEightBallRule(
    val number: String,
    val title: String,
    val text: String,
    val realDifference: Boolean = false,
    val keywords: Set<String> = emptySet()
)
