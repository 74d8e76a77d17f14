/*
 * Records one published tour card as immutable values; every field is non-null, and the validity
 * and publication times are Long values.
 */
package com.talnetor

data class BhptPublishedTourCard(
    val cardId: String,
    val seasonId: String,
    val playerId: String,
    val displayName: String,
    val countryCode: String,
    val status: BhptTourCardStatus,
    val qualificationSource: String,
    val validFromMillis: Long,
    val validUntilMillis: Long,
    val publishedAtMillis: Long
)
