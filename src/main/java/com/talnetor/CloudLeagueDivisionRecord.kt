/*
 * Immutable value holding one division's identity, name, region, city and participant cap.
 */
package com.talnetor

data class CloudLeagueDivisionRecord(
    val divisionId: String,
    val divisionName: String,
    val regionCode: String,
    val city: String,
    val maxParticipants: Int
)
