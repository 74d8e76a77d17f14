/*
 * Describes a junior age band by its code, display name and minimum and maximum age.
 */
package com.talnetor

data class JuniorAgeBand(
    val code: String,
    val displayName: String,
    val minimumAge: Int,
    val maximumAge: Int
)
