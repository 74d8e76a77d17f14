/*
 * Holds one player's career figures as immutable values; rank, country, tour card status and both
 * qualification fields are nullable, so they can be absent.
 */
package com.talnetor

/**
 * As a data class it gets equality, hashing and copy from all fourteen constructor fields.
 */
data class BhptPlayerCareerSnapshot(
    val playerId: String,
    val displayName: String,
    val countryCode: String?,
    val bhptRank: Int?,
    val tourPoints: Int,
    val eventsPlayed: Int,
    val wins: Int,
    val topFours: Int,
    val majorsWon: Int,
    val worldChampionshipsWon: Int,
    val averageVerifiedMatchPercent: Int,
    val tourCardStatus: BhptTourCardStatus?,
    val tourCardQualificationSource: String?,
    val worldChampionshipQualificationReason: String?
)
