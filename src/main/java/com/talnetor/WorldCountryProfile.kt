/*
 * Holds one country's code, name, region, locale, currency and time zones, plus three
 * infrastructure profiles that default to STANDARD.
 */
package com.talnetor

data class WorldCountryProfile(
    val countryCode: String,
    val displayName: String,
    val region: WorldRegion,
    val defaultLocaleTag: String,
    val currencyCode: String,
    val timeZoneIds: List<String>,
    val androidDistributionProfile: WorldInfrastructureProfile = WorldInfrastructureProfile.STANDARD,
    val cloudProfile: WorldInfrastructureProfile = WorldInfrastructureProfile.STANDARD,
    val streamingProfile: WorldInfrastructureProfile = WorldInfrastructureProfile.STANDARD
) {
    /**
     * True when at least one profile is REGIONAL_ADAPTER_REQUIRED; for example, changing only
     * cloudProfile to that value makes it true.
     */
    val needsRegionalAdapter: Boolean
        get() = androidDistributionProfile ==
            WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED ||
            cloudProfile == WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED ||
            streamingProfile == WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED
}
