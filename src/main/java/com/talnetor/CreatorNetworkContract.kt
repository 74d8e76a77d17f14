/*
 * Validates creator-network inputs (channel profiles, directory queries, broadcasts and inquiries)
 * and filters the channel directory. Each validate function runs its checks in a fixed order
 * inside a when and returns the message of the first check that fails, or null when all pass, so
 * reordering branches changes which error a user sees. visibleChannels runs validateQuery again
 * and refuses an invalid query before it filters, ranks and trims the records. The other helpers
 * trim ids, allow inquiry actions by status and build follow document ids.
 */
package com.talnetor

import java.time.DateTimeException
import java.time.ZoneId
import java.util.Locale

object CreatorNetworkContract {
    /**
     * Upper bound on a channel's top venue list, checked in validateChannel and shown in its error
     * text.
     */
    const val MAX_TOP_VENUES = 3
    /**
     * Largest result count a query may ask for; validateQuery accepts limits from 1 up to this
     * value.
     */
    const val MAX_RESULTS = 50
    const val MAX_BROADCASTS = 50
    const val MAX_INBOX = 100

    /**
     * Ids are trimmed and uppercased before matching, so " bhl-us-abc123def456 " becomes
     * "BHL-US-ABC123DEF456" and passes: BHL-, two letters, a dash, then twelve letters or digits.
     */
    private val playerIdPattern = Regex("^BHL-[A-Z]{2}-[A-Z0-9]{12}$")
    private val countryCodePattern = Regex("^[A-Z]{2}$")

    /**
     * Returns null for an acceptable id, otherwise an error message; the caller's string is only
     * checked, never rewritten.
     */
    fun validateCreatorPlayerId(playerId: String): String? {
        val normalized = playerId.trim().uppercase(Locale.ROOT)
        return if (playerIdPattern.matches(normalized)) {
            null
        } else {
            "PERMANENT BHL CREATOR ID IS REQUIRED"
        }
    }

    fun validateChannel(input: CreatorChannelInput): String? {
        val normalizedCountry = input.countryCode.trim().uppercase(Locale.ROOT)
        val normalizedRegion = CloudLeagueContract.normalizeRegion(input.regionCode)
        // Venues are compared trimmed and lowercased, so "Arena" and " arena" count as duplicates
        // in the uniqueness check.
        val normalizedTopVenues = input.topVenues.map { it.trim().lowercase(Locale.ROOT) }

        return when {
            input.channelName.trim().length !in 3..80 -> "CHANNEL NAME MUST BE 3 TO 80 CHARACTERS"
            containsSingleLineControl(input.channelName) -> "CHANNEL NAME MUST BE ONE LINE"
            input.displayName.trim().length !in 2..80 -> "CREATOR DISPLAY NAME IS REQUIRED"
            containsSingleLineControl(input.displayName) -> "CREATOR DISPLAY NAME MUST BE ONE LINE"
            input.city.trim().length !in 2..80 -> "CREATOR CITY IS REQUIRED"
            containsSingleLineControl(input.city) -> "CREATOR CITY MUST BE ONE LINE"
            !countryCodePattern.matches(normalizedCountry) -> "CREATOR COUNTRY REQUIRES A 2-LETTER CODE"
            normalizedRegion.isBlank() -> "CREATOR STATE / REGION IS REQUIRED"
            input.bio.trim().length > 280 -> "CREATOR BIO MUST BE 280 CHARACTERS OR LESS"
            // The count is checked before each venue's length, so four venues report the count
            // error even if one is also too short.
            input.topVenues.size > MAX_TOP_VENUES -> "USE AT MOST $MAX_TOP_VENUES TOP VENUES"
            input.topVenues.any { it.trim().length !in 2..80 } -> "TOP VENUE NAMES MUST BE 2 TO 80 CHARACTERS"
            input.topVenues.any { containsSingleLineControl(it) } -> "TOP VENUE NAMES MUST BE ONE LINE"
            normalizedTopVenues.distinct().size != normalizedTopVenues.size -> "TOP VENUES MUST BE UNIQUE"
            else -> null
        }
    }

    fun validateQuery(query: CreatorNetworkQuery): String? {
        val normalizedCountry = query.countryCode.trim().uppercase(Locale.ROOT)
        val normalizedRegion = CloudLeagueContract.normalizeRegion(query.regionCode)

        return when {
            !countryCodePattern.matches(normalizedCountry) -> "CHOOSE A COUNTRY"
            normalizedRegion.isBlank() -> "ENTER A STATE / REGION"
            // An empty city passes here and means no city filter in visibleChannels; only a single
            // letter is rejected.
            query.city.trim().length == 1 -> "CITY SEARCH NEEDS AT LEAST 2 LETTERS"
            query.city.trim().length > 80 -> "CITY SEARCH MUST BE 80 CHARACTERS OR LESS"
            containsSingleLineControl(query.city) -> "CITY SEARCH MUST BE ONE LINE"
            query.limit !in 1..MAX_RESULTS -> "RESULT LIMIT MUST BE BETWEEN 1 AND $MAX_RESULTS"
            else -> null
        }
    }

    fun visibleChannels(
        channels: List<CreatorChannelRecord>,
        query: CreatorNetworkQuery
    ): List<CreatorChannelRecord> {
        // Throws IllegalArgumentException for an invalid query, so callers that want to show the
        // message should call validateQuery first.
        require(validateQuery(query) == null) { "INVALID CREATOR QUERY" }

        val country = WorldCountryCatalog.normalizedCountryCode(query.countryCode)
        val region = CloudLeagueContract.normalizeRegion(query.regionCode)
        val city = query.city.trim().lowercase(Locale.ROOT)

        return channels
            .asSequence()
            .filter { it.active }
            .filter { WorldCountryCatalog.normalizedCountryCode(it.countryCode) == country }
            .filter { CloudLeagueContract.normalizeRegion(it.regionCode) == region }
            .filter { city.isBlank() || it.city.trim().lowercase(Locale.ROOT).contains(city) }
            .sortedWith(
                compareByDescending<CreatorChannelRecord> { it.matchesStreamed }
                    .thenByDescending { it.watchMinutes }
                    .thenBy { it.channelName.lowercase(Locale.ROOT) }
            )
            .take(query.limit)
            .toList()
    }

    fun validateBroadcast(input: CreatorBroadcastInput, nowMillis: Long): String? =
        when {
            input.title.trim().length !in 3..100 -> "BROADCAST TITLE MUST BE 3 TO 100 CHARACTERS"
            containsSingleLineControl(input.title) -> "BROADCAST TITLE MUST BE ONE LINE"
            input.venueName.trim().length !in 2..100 -> "BROADCAST VENUE IS REQUIRED"
            containsSingleLineControl(input.venueName) -> "BROADCAST VENUE MUST BE ONE LINE"
            input.city.trim().length !in 2..80 -> "BROADCAST CITY IS REQUIRED"
            containsSingleLineControl(input.city) -> "BROADCAST CITY MUST BE ONE LINE"
            CloudLeagueContract.normalizeRegion(input.regionCode).isBlank() ->
                "BROADCAST STATE / REGION IS REQUIRED"
            // A start equal to nowMillis is rejected, so the start must be strictly later.
            input.startsAtMillis <= nowMillis -> "UPCOMING BROADCAST MUST BE IN THE FUTURE"
            !validTimeZone(input.timeZoneId) -> "BROADCAST TIME ZONE IS INVALID"
            else -> null
        }

    fun validateInquiry(input: CreatorInquiryInput): String? {
        val requesterId = input.requesterPlayerId.trim().uppercase(Locale.ROOT)
        return when {
            input.creatorUid.trim().isBlank() -> "CREATOR IS REQUIRED"
            !playerIdPattern.matches(requesterId) -> "PERMANENT BHL REQUESTER ID IS REQUIRED"
            input.requesterDisplayName.trim().length !in 2..80 ->
                "REQUESTER NAME IS REQUIRED"
            containsSingleLineControl(input.requesterDisplayName) ->
                "REQUESTER NAME MUST BE ONE LINE"
            input.title.trim().length !in 3..100 ->
                "INQUIRY TITLE MUST BE 3 TO 100 CHARACTERS"
            containsSingleLineControl(input.title) -> "INQUIRY TITLE MUST BE ONE LINE"
            input.message.trim().length !in 10..500 ->
                "INQUIRY MESSAGE MUST BE 10 TO 500 CHARACTERS"
            else -> null
        }
    }

    fun normalizedCreatorUid(value: String): String? =
        value.trim().takeIf { it.isNotEmpty() }

    /**
     * A blank or whitespace-only id never matches, not even another blank id, while " u1 " and
     * "u1" do match.
     */
    fun isSameCreator(left: String, right: String): Boolean {
        val normalizedLeft = normalizedCreatorUid(left) ?: return false
        val normalizedRight = normalizedCreatorUid(right) ?: return false
        return normalizedLeft == normalizedRight
    }

    fun normalizedBroadcastId(value: String): String? =
        value.trim().takeIf { it.isNotEmpty() }

    fun normalizedInquiryId(value: String): String? =
        value.trim().takeIf { it.isNotEmpty() }

    /**
     * Only PENDING inquiries can be decided; every other status returns false.
     */
    fun canDecide(status: CreatorInquiryStatus): Boolean =
        status == CreatorInquiryStatus.PENDING

    fun canWithdraw(status: CreatorInquiryStatus): Boolean =
        status == CreatorInquiryStatus.PENDING

    /**
     * Both uids are trimmed before they are joined, and the combined string is then passed to
     * safeDocumentId.
     */
    fun safeFollowId(creatorUid: String, followerUid: String): String =
        CloudTournamentContract.safeDocumentId(
            "CREATOR-FOLLOW-${creatorUid.trim()}-${followerUid.trim()}"
        )

    fun normalizedChannelNameSearch(value: String): String =
        value.trim().lowercase(Locale.ROOT)

    /**
     * Only newline, carriage return and tab count here; other control characters pass.
     */
    private fun containsSingleLineControl(value: String): Boolean =
        value.any { it == '\n' || it == '\r' || it == '\t' }

    private fun validTimeZone(value: String): Boolean =
        try {
            ZoneId.of(value.trim())
            true
        } catch (_: DateTimeException) {
            false
        }
}
