package com.talnetor

data class WorldCountryProfile(
    val countryCode: String,
    val countryName: String,
    val region: WorldRegion,
    val locale: String,
    val currencyCode: String,
    val timeZoneIds: List<String>,
    val authenticationStatus: WorldInfrastructureProfile = WorldInfrastructureProfile.STANDARD,
    val paymentStatus: WorldInfrastructureProfile = WorldInfrastructureProfile.STANDARD,
    val enforcementStatus: WorldInfrastructureProfile = WorldInfrastructureProfile.STANDARD
) {
    /**
     * True when any one of the three statuses needs a regional adapter; with all three left at the
     * STANDARD default it is false.
     */
    val needsRegionalAdapter: Boolean
        get() = authenticationStatus ==
            WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED ||
            paymentStatus == WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED ||
            enforcementStatus == WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED
}
