/*
 * Holds a player's public name, country, region, age band and discipline codes; division defaults
 * to JUNIOR.
 */
package com.talnetor

data class JuniorPublicProfile(
    val playerId: String,
    val displayName: String,
    val countryCode: String,
    val regionCode: String,
    val ageBandCode: String,
    val ageBandDisplayName: String,
    val disciplineCodes: Set<String>,
    val competitionDivision: WorldCompetitionDivision = WorldCompetitionDivision.JUNIOR
)
