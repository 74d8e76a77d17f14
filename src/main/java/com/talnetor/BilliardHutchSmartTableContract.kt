/*
 * Sets the format rules for table locators and for the links that carry them, and decides which
 * assigned match a signed-in player gets at a resolved table. Every parser and builder reuses
 * validateLocator. parseInput accepts a bare locator or an https table link, and parseLaunchUri
 * adds the app-scheme form. buildUrl and buildAppLaunchUri produce those two forms back.
 * validateResolvedTable checks the fields the server supplies. candidateFrom turns cloud
 * assignments into candidates, and resolveAssignedMatch filters them against the table and player.
 */
package com.talnetor

import java.net.URI
import java.text.Normalizer
import java.util.Locale

object BilliardHutchSmartTableContract {
    private const val HOST = "poolhall.example"
    private const val PATH_PREFIX = "/t/"
    /**
     * The whole string must be 12 to 64 characters, each an ASCII letter, digit, underscore or
     * hyphen.
     */
    private val LOCATOR_REGEX = Regex("^[A-Za-z0-9_-]{12,64}$")
    /**
     * Matches runs of characters that are neither letters nor digits in any script.
     */
    private val TABLE_NAME_SEPARATOR_REGEX = Regex("[^\\p{L}\\p{N}]+")

    private const val APP_SCHEME = "billiardhutch"
    private const val APP_HOST = "table"

    /**
     * Returns an error message, or null when the locator is valid; every caller treats null as
     * success.
     */
    fun validateLocator(locator: String): String? {
        if (!LOCATOR_REGEX.matches(locator)) return "INVALID TABLE LOCATOR"
        return null
    }

    /**
     * For example, "  Table #7 (Main) " becomes "table #7 (main)", then "table-7-main-", then
     * "table-7-main". Truncation happens after the hyphen trim, so a key cut at 80 characters can
     * end in a hyphen.
     */
    fun tableNameRegistryKey(tableDisplayName: String): String {
        val normalized = Normalizer.normalize(tableDisplayName.trim(), Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
        return normalized
            .replace(TABLE_NAME_SEPARATOR_REGEX, "-")
            .trim('-')
            .take(80)
    }

    fun buildUrl(link: BilliardHutchSmartTableLink): String {
        // require throws IllegalArgumentException, so only valid locators are ever placed into a
        // built link.
        require(validateLocator(link.publicLocator) == null) { "INVALID TABLE LOCATOR" }
        return "https://$HOST$PATH_PREFIX${link.publicLocator}"
    }

    fun buildAppLaunchUri(link: BilliardHutchSmartTableLink): String {
        require(validateLocator(link.publicLocator) == null) { "INVALID TABLE LOCATOR" }
        return buildString {
            append(APP_SCHEME)
            append("://")
            append(APP_HOST)
            append('/')
            append(link.publicLocator)
        }
    }

    /**
     * A bare locator is accepted first; anything else must pass the strict https parsing.
     */
    fun parseInput(rawValue: String): BilliardHutchSmartTableLink? {
        val value = rawValue.trim()
        if (validateLocator(value) == null) return BilliardHutchSmartTableLink(value)
        return parseUrl(value)
    }

    fun parseLaunchUri(rawValue: String): BilliardHutchSmartTableLink? {
        // The app-scheme form is tried only when the bare and https forms both fail.
        parseInput(rawValue)?.let { return it }
        // The URI constructor throws on malformed syntax, and that is mapped to null.
        val uri = runCatching { URI(rawValue.trim()) }.getOrNull() ?: return null
        // A relative input has a null scheme, and the null-safe equals then returns false.
        if (!uri.scheme.equals(APP_SCHEME, ignoreCase = true)) return null
        if (!uri.host.equals(APP_HOST, ignoreCase = true)) return null
        // Any port, user info, query or fragment rejects the URI, leaving only scheme, host and
        // one path segment.
        if (uri.port != -1 || uri.userInfo != null || uri.query != null || uri.fragment != null) {
            return null
        }
        val path = uri.path.orEmpty().removePrefix("/")
        // A slash in the path rejects nested paths such as /a/b.
        if ('/' in path || validateLocator(path) != null) return null
        return BilliardHutchSmartTableLink(path)
    }

    fun parseUrl(rawUrl: String): BilliardHutchSmartTableLink? {
        val uri = runCatching { URI(rawUrl.trim()) }.getOrNull() ?: return null
        // Only https is accepted; http and other schemes return null.
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        if (!uri.host.equals(HOST, ignoreCase = true)) return null
        if (uri.port != -1 || uri.userInfo != null || uri.query != null || uri.fragment != null) return null
        val path = uri.path.orEmpty()
        if (!path.startsWith(PATH_PREFIX)) return null
        val locator = path.removePrefix(PATH_PREFIX)
        if ('/' in locator || validateLocator(locator) != null) return null
        return BilliardHutchSmartTableLink(locator)
    }

    /**
     * The checks run in order, and only the first failing message is returned.
     */
    fun validateResolvedTable(table: BilliardHutchResolvedTable): String? =
        when {
            validateLocator(table.publicLocator) != null -> "INVALID TABLE LOCATOR"
            table.venueId.isBlank() -> "VENUE ID REQUIRED"
            table.tableId.isBlank() -> "TABLE ID REQUIRED"
            table.venueName.isBlank() -> "VENUE NAME REQUIRED"
            table.tableDisplayName.isBlank() -> "TABLE DISPLAY NAME REQUIRED"
            else -> null
        }

    fun candidateFrom(assignment: CloudMatchAssignment): BilliardHutchTableMatchCandidate? {
        // Assignments without a stable table identity are dropped, so candidatesFrom skips them.
        if (!assignment.hasStableTableIdentity) return null
        return BilliardHutchTableMatchCandidate(
            matchIdentity = assignment.matchIdentity,
            venueId = assignment.venueId,
            tableId = assignment.tableId,
            playerOneId = assignment.playerOneId,
            playerTwoId = assignment.playerTwoId,
            playable = assignment.status != CloudMatchAssignmentStatus.COMPLETE &&
                assignment.status != CloudMatchAssignmentStatus.CANCELLED
        )
    }

    fun candidatesFrom(assignments: List<CloudMatchAssignment>): List<BilliardHutchTableMatchCandidate> =
        assignments.mapNotNull(::candidateFrom)

    fun findAssignment(
        assignments: List<CloudMatchAssignment>,
        identity: BilliardHutchMatchIdentity?
    ): CloudMatchAssignment? {
        // A null identity gives null; when keys repeat, the first matching assignment wins.
        val key = identity?.canonicalKey ?: return null
        return assignments.firstOrNull { it.matchIdentity.canonicalKey == key }
    }

    fun resolveAssignedMatch(
        table: BilliardHutchResolvedTable,
        signedInPlayerId: String,
        candidates: List<BilliardHutchTableMatchCandidate>
    ): BilliardHutchSmartTableResolution {
        // An invalid table is treated as a caller error and throws, while an inactive table is an
        // ordinary status.
        validateResolvedTable(table)?.let { message ->
            throw IllegalArgumentException(message)
        }
        if (!table.active) {
            return BilliardHutchSmartTableResolution(BilliardHutchSmartTableResolutionStatus.TABLE_INACTIVE)
        }
        // A blank player id cannot be seated, so the result is NO_ASSIGNED_MATCH without any
        // filtering.
        if (signedInPlayerId.isBlank()) {
            return BilliardHutchSmartTableResolution(BilliardHutchSmartTableResolutionStatus.NO_ASSIGNED_MATCH)
        }
        // A candidate counts only if it is playable, at the same venue and table, and has the
        // player in either seat.
        val matches = candidates.filter { candidate ->
            candidate.playable &&
                candidate.venueId == table.venueId &&
                candidate.tableId == table.tableId &&
                signedInPlayerId in listOf(candidate.playerOneId, candidate.playerTwoId)
        }
        // Two open matches for the same player at this table give AMBIGUOUS_MATCH instead of
        // picking one.
        return when (matches.size) {
            0 -> BilliardHutchSmartTableResolution(BilliardHutchSmartTableResolutionStatus.NO_ASSIGNED_MATCH)
            1 -> BilliardHutchSmartTableResolution(
                BilliardHutchSmartTableResolutionStatus.MATCH_FOUND,
                matches.single().matchIdentity
            )
            else -> BilliardHutchSmartTableResolution(BilliardHutchSmartTableResolutionStatus.AMBIGUOUS_MATCH)
        }
    }
}
