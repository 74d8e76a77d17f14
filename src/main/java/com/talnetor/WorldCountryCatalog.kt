/*
 * Holds a fixed catalogue of fifteen country profiles and answers lookups by country code or by
 * region. Every code lookup first passes its input through normalizedCountryCode, so inputs that
 * differ in case, spacing or punctuation still match the map keyed by stored codes. country
 * returns null for a code the catalogue lacks, while resolve always yields a profile and builds a
 * fallback for unknown codes. The list and the map are built once when the object initializes and
 * are not changed afterwards.
 */
package com.talnetor

object WorldCountryCatalog {
    /**
     * allKnownCountries and countries(region) both keep this declaration order. Only the China
     * entry sets the Android distribution, cloud and streaming profiles, and every other entry
     * leaves them at WorldCountryProfile's defaults. Stored codes are already two uppercase
     * letters, which is the form normalizedCountryCode produces.
     */
    private val knownCountries: List<WorldCountryProfile> = listOf(
        WorldCountryProfile(
            countryCode = "US",
            displayName = "United States",
            region = WorldRegion.NORTH_AMERICA,
            defaultLocaleTag = "en-US",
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
            displayName = "Canada",
            region = WorldRegion.NORTH_AMERICA,
            defaultLocaleTag = "en-CA",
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
            displayName = "Mexico",
            region = WorldRegion.NORTH_AMERICA,
            defaultLocaleTag = "es-MX",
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
            displayName = "Brazil",
            region = WorldRegion.LATIN_AMERICA_CARIBBEAN,
            defaultLocaleTag = "pt-BR",
            currencyCode = "BRL",
            timeZoneIds = listOf("America/Sao_Paulo", "America/Manaus")
        ),
        WorldCountryProfile(
            countryCode = "GB",
            displayName = "United Kingdom",
            region = WorldRegion.EUROPE,
            defaultLocaleTag = "en-GB",
            currencyCode = "GBP",
            timeZoneIds = listOf("Europe/London")
        ),
        WorldCountryProfile(
            countryCode = "DE",
            displayName = "Germany",
            region = WorldRegion.EUROPE,
            defaultLocaleTag = "de-DE",
            currencyCode = "EUR",
            timeZoneIds = listOf("Europe/Berlin")
        ),
        WorldCountryProfile(
            countryCode = "FR",
            displayName = "France",
            region = WorldRegion.EUROPE,
            defaultLocaleTag = "fr-FR",
            currencyCode = "EUR",
            timeZoneIds = listOf("Europe/Paris")
        ),
        WorldCountryProfile(
            countryCode = "ES",
            displayName = "Spain",
            region = WorldRegion.EUROPE,
            defaultLocaleTag = "es-ES",
            currencyCode = "EUR",
            timeZoneIds = listOf("Europe/Madrid", "Atlantic/Canary")
        ),
        WorldCountryProfile(
            countryCode = "CN",
            displayName = "China",
            region = WorldRegion.EAST_ASIA,
            defaultLocaleTag = "zh-CN",
            currencyCode = "CNY",
            timeZoneIds = listOf("Asia/Shanghai"),
            androidDistributionProfile = WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED,
            cloudProfile = WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED,
            streamingProfile = WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED
        ),
        WorldCountryProfile(
            countryCode = "JP",
            displayName = "Japan",
            region = WorldRegion.EAST_ASIA,
            defaultLocaleTag = "ja-JP",
            currencyCode = "JPY",
            timeZoneIds = listOf("Asia/Tokyo")
        ),
        WorldCountryProfile(
            countryCode = "KR",
            displayName = "South Korea",
            region = WorldRegion.EAST_ASIA,
            defaultLocaleTag = "ko-KR",
            currencyCode = "KRW",
            timeZoneIds = listOf("Asia/Seoul")
        ),
        WorldCountryProfile(
            countryCode = "PH",
            displayName = "Philippines",
            region = WorldRegion.SOUTHEAST_ASIA,
            defaultLocaleTag = "en-PH",
            currencyCode = "PHP",
            timeZoneIds = listOf("Asia/Manila")
        ),
        WorldCountryProfile(
            countryCode = "IN",
            displayName = "India",
            region = WorldRegion.SOUTH_ASIA,
            defaultLocaleTag = "en-IN",
            currencyCode = "INR",
            timeZoneIds = listOf("Asia/Kolkata")
        ),
        WorldCountryProfile(
            countryCode = "AU",
            displayName = "Australia",
            region = WorldRegion.OCEANIA,
            defaultLocaleTag = "en-AU",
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
            displayName = "New Zealand",
            region = WorldRegion.OCEANIA,
            defaultLocaleTag = "en-NZ",
            currencyCode = "NZD",
            timeZoneIds = listOf("Pacific/Auckland")
        )
    )

    /**
     * This must stay declared after knownCountries, because object properties initialize top to
     * bottom and associateBy would otherwise run on a list not yet set. associateBy keeps the last
     * profile for a repeated code, so a second entry with an existing code would hide the first
     * from lookups while both still appear in the list.
     */
    private val byCountryCode: Map<String, WorldCountryProfile> =
        knownCountries.associateBy { it.countryCode }

    /**
     * Returns the catalogue list itself, in declaration order, and not a copy.
     */
    fun allKnownCountries(): List<WorldCountryProfile> = knownCountries

    /**
     * Returns null when the normalized code has no entry, so callers that need a profile for any
     * input use resolve instead. For example, "kor" normalizes to "KO" and gives null, while "kr"
     * finds South Korea.
     */
    fun country(countryCode: String): WorldCountryProfile? =
        byCountryCode[normalizedCountryCode(countryCode)]

    /**
     * A region with no entries gives an empty list. OTHER is such a region here, since only
     * resolve's fallback uses it.
     */
    fun countries(region: WorldRegion): List<WorldCountryProfile> =
        knownCountries.filter { it.region == region }

    /**
     * Never returns null. An unknown "zz" becomes a profile whose code and name are both "ZZ".
     * Blank or letterless input gives "XX" and "Unknown country". The fallback has an empty
     * currency, no time zones and marks Android distribution, cloud and streaming as
     * REGIONAL_ADAPTER_REQUIRED.
     */
    fun resolve(countryCode: String): WorldCountryProfile {
        // Normalizing first lets " jp ", "Jp" and "jpn" all reach Japan, because each becomes
        // "JP".
        val normalizedCode = normalizedCountryCode(countryCode)
        // The fallback is built anew on each miss and never stored in byCountryCode, so country()
        // still returns null for the same code. Because normalizing keeps at most two letters, a
        // one-letter input such as "q" yields a profile whose code and name are both "Q".
        return byCountryCode[normalizedCode] ?: WorldCountryProfile(
            countryCode = normalizedCode.ifBlank { "XX" },
            displayName = normalizedCode.ifBlank { "Unknown country" },
            region = WorldRegion.OTHER,
            defaultLocaleTag = "en",
            currencyCode = "",
            timeZoneIds = emptyList(),
            androidDistributionProfile = WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED,
            cloudProfile = WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED,
            streamingProfile = WorldInfrastructureProfile.REGIONAL_ADAPTER_REQUIRED
        )
    }

    /**
     * Uppercases the input, drops every non-letter and keeps the first two letters that remain. A
     * three-letter code works only when its first two letters match the stored code: "deu" gives
     * "DE" (Germany), but "mex" gives "ME", which no entry has. Non-ASCII letters also pass
     * isLetter, and empty or digit-only input gives an empty string.
     */
    fun normalizedCountryCode(raw: String): String =
        raw.trim()
            .uppercase()
            .filter { it.isLetter() }
            .take(2)
}
