/*
 * Input for one league division; participants default to sixty-four.
 */
package com.talnetor

data class CloudLeagueDivisionInput(
    val divisionName: String, val regionCode: String, val city: String,
    val maxParticipants: Int = 64
)
