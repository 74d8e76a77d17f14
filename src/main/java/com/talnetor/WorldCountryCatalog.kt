package com.talnetor

/**
 * Lookups tolerate loosely formatted codes. country returns null for unknown codes, while resolve
 * builds a placeholder profile.
 */
object WorldCountryCatalog {
    /**
     * allKnownCountries and countries(region) return profiles in this order. Only CN overrides the
     * three infrastructure statuses; every other entry uses the constructor defaults.
     */
    private val knownCountries: List<WorldCountryProfile> = listOf(
        WorldCountryProfile(
            countryCode = "US",
            countryName = "United States",
            region = WorldRegion.NORTH_AMERICA,
            locale = "en-US",
            currencyCode = "USD",
            timeZoneIds = listOf(
                "America/New_York",
                "America/Chicago",
                "America/Denver",
                "America/Los_Angeles",
                "America/Anchorage",
                "Pacific/Honolulu"
            )
        ),
        WorldCountryProfile(
            countryCode = "CA",
            countryName = "Canada",
            region = WorldRegion.NORTH_AMERICA,
            locale = "en-CA",
            currencyCode = "CAD",
            timeZoneIds = listOf(
                "America/Toronto",
                "America/Winnipeg",
                "America/Edmonton",
                "America/Vancouver",
                "America/Halifax",
                "America/St_Johns"
            )
        ),
        WorldCountryProfile(
            countryCode = "MX",
            countryName = "Mexico",
            region = WorldRegion.NORTH_AMERICA,
            locale = "es-MX",
            currencyCode = "MXN",
            timeZoneIds = listOf(
                "America/Mexico_City",
                "America/Cancun",
                "America/Chihuahua",
                "America/Tijuana"
            )
        ),
        WorldCountryProfile(
            countryCode = "BR",
            countryName = "Brazil",
            region = WorldRegion.LATIN_AMERICA_CARIBBEAN,
            locale = "pt-BR",
            currencyCode = "BRL",
            timeZoneIds = listOf("America/Sao_Paulo", "America/Manaus")
        ),
        WorldCountryProfile(
            countryCode = "GB",
            countryName = "United Kingdom",
            region = WorldRegion.EUROPE,
            locale = "en-GB",
            currencyCode = "GBP",
            timeZoneIds = listOf("Europe/London")
        ),
        WorldCountryProfile(
            countryCode = "DE",
            countryName = "Germany",
            region = WorldRegion.EUROPE,
            locale = "de-DE",
            currencyCode = "EUR",
            timeZoneIds = listOf("Europe/Berlin")
        ),
        WorldCountryProfile(
            countryCode = "FR",
            countryName = "France",
            region = WorldRegion.EUROPE,
            locale = "fr-FR",
            currencyCode = "EUR",
            timeZoneIds = listOf("Europe/Paris")
        ),
        WorldCountryProfile(
            countryCode = "ES",
            countryName = "Spain",
            region = WorldRegion.EUROPE,
            locale = "es-ES",
            currencyCode = "EUR",
            timeZoneIds = listOf("Europe/Madrid", "Atlantic/Canary")
        ),
        WorldCountryProfile(
            countryCode = "CN",
            countryName = "China",
            region = WorldRegion.EAST_ASIA,
            locale = "zh-CN",
            currencyCode = "CNY",
            timeZoneIds = listOf("Asia/Shanghai"),
            authenticationStatus = WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED,
            paymentStatus = WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED,
            enforcementStatus = WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED
        ),
        WorldCountryProfile(
            countryCode = "JP",
            countryName = "Japan",
            region = WorldRegion.EAST_ASIA,
            locale = "ja-JP",
            currencyCode = "JPY",
            timeZoneIds = listOf("Asia/Tokyo")
        ),
        WorldCountryProfile(
            countryCode = "KR",
            countryName = "South Korea",
            region = WorldRegion.EAST_ASIA,
            locale = "ko-KR",
            currencyCode = "KRW",
            timeZoneIds = listOf("Asia/Seoul")
        ),
        WorldCountryProfile(
            countryCode = "PH",
            countryName = "Philippines",
            region = WorldRegion.SOUTHEAST_ASIA,
            locale = "en-PH",
            currencyCode = "PHP",
            timeZoneIds = listOf("Asia/Manila")
        ),
        WorldCountryProfile(
            countryCode = "IN",
            countryName = "India",
            region = WorldRegion.SOUTH_ASIA,
            locale = "en-IN",
            currencyCode = "INR",
            timeZoneIds = listOf("Asia/Kolkata")
        ),
        WorldCountryProfile(
            countryCode = "AU",
            countryName = "Australia",
            region = WorldRegion.OCEANIA,
            locale = "en-AU",
            currencyCode = "AUD",
            timeZoneIds = listOf(
                "Australia/Sydney",
                "Australia/Brisbane",
                "Australia/Adelaide",
                "Australia/Perth",
                "Australia/Darwin"
            )
        ),
        WorldCountryProfile(
            countryCode = "NZ",
            countryName = "New Zealand",
            region = WorldRegion.OCEANIA,
            locale = "en-NZ",
            currencyCode = "NZD",
            timeZoneIds = listOf("Pacific/Auckland")
        )
    )

    /**
     * Keys are the exact countryCode values, so each entry must be an uppercase two-letter code to
     * match normalized input. A duplicate code would keep only the last profile.
     */
    private val byCountryCode: Map<String, WorldCountryProfile> =
        knownCountries.associateBy { it.countryCode }

    fun allKnownCountries(): List<WorldCountryProfile> = knownCountries

    /**
     * Use resolve instead when a profile is always needed.
     */
    fun country(countryCode: String): WorldCountryProfile? =
        byCountryCode[normalizedCountryCode(countryCode)]

    fun countries(region: WorldRegion): List<WorldCountryProfile> =
        knownCountries.filter { it.region == region }

    /**
     * Never returns null. An unknown "zz" becomes a profile whose code and name are both "ZZ".
     * Blank or letterless input gives "XX" and "Unknown country". The fallback has an empty
     * currency, no time zones and marks authentication, payment and enforcement as
     * REGIONAL_ADAPTER_REQUIRED.
     */
    fun resolve(countryCode: String): WorldCountryProfile {
        val normalizedCode = normalizedCountryCode(countryCode)
        return byCountryCode[normalizedCode] ?: WorldCountryProfile(
            countryCode = normalizedCode.ifBlank { "XX" },
            countryName = normalizedCode.ifBlank { "Unknown country" },
            region = WorldRegion.OTHER,
            locale = "en",
            currencyCode = "",
            timeZoneIds = emptyList(),
            authenticationStatus = WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED,
            paymentStatus = WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED,
            enforcementStatus = WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED
        )
    }

    /**
     * Keeps only letters, uppercases them and takes the first two. " us " and "u.s." both give
     * "US", "USA" gives "US", "GB-ENG" gives "GB", and input with no letters gives "". isLetter
     * also accepts non-Latin letters, so the result is not limited to A–Z.
     */
    fun normalizedCountryCode(raw: String): String =
        raw.trim()
            .uppercase()
            .filter { it.isLetter() }
            .take(2)
}
