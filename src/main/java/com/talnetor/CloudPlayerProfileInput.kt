/*
 * Groups four free-text profile values into one immutable value.
 */
package com.talnetor

data class CloudPlayerProfileInput(
    val displayName: String,
    val city: String,
    val regionCode: String,
    val countryCode: String
)
