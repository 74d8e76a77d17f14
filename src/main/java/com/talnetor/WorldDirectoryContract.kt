/*
 * Validates directory records for rooms, events, tables and matches, and returns an uppercase
 * error message for the first rule a record breaks, or null when it passes. Each single-record
 * validator runs its checks in a fixed `when` order, so only the earliest failure is reported. The
 * paired validators (event at room, match or table for event) first run both single-record checks
 * and then compare the shared fields. Ids, country, region and discipline codes are normalized
 * before they are checked, but cross-record id comparisons use the raw strings.
 */
package com.talnetor

import java.time.DateTimeException
import java.time.ZoneId
import java.util.Locale
import kotlin.text.Regex

object WorldDirectoryContract {
    /**
     * Id suffix after the type prefix: 12 to 32 uppercase letters or digits.
     */
    private val stableIdSuffix = Regex("[A-Z0-9]{12,32}")
    private val regionCodePattern = Regex("[A-Z0-9-]{1,12}")
    private val juniorPolicyIdPattern = Regex("[A-Z0-9_-]{3,64}")

    fun normalizeCountryCode(value: String): String = WorldCountryCatalog.normalizedCountryCode(value)

    /**
     * Truncates to 12 characters, so a longer code is cut rather than rejected, and only its
     * characters are then checked against regionCodePattern.
     */
    fun normalizeRegionCode(value: String): String =
        value.trim().uppercase(Locale.ROOT).take(12)

    fun canonicalDisciplineCode(value: String): String? =
        CueSportsCatalog.find(value)?.code

    /**
     * Trims and uppercases before checking, so "bhw-rm-abcdef123456" normalizes to
     * "BHW-RM-ABCDEF123456", leaves the 12-character suffix "ABCDEF123456" and passes for ROOM.
     */
    fun validateStableId(value: String, type: WorldDirectoryEntityType): Boolean {
        val normalized = value.trim().uppercase(Locale.ROOT)
        if (!normalized.startsWith(type.prefix)) return false
        val suffix = normalized.removePrefix(type.prefix)
        return stableIdSuffix.matches(suffix)
    }

    fun validateRoom(room: WorldRoomRecord): String? {
        val countryCode = normalizeCountryCode(room.countryCode)
        val regionCode = normalizeRegionCode(room.regionCode)
        return when {
            !validateStableId(room.roomId, WorldDirectoryEntityType.ROOM) -> "INVALID WORLD ROOM ID"
            room.displayName.trim().length < 2 -> "ROOM NAME IS REQUIRED"
            countryCode.length != 2 -> "ROOM REQUIRES A 2-LETTER COUNTRY CODE"
            // A blank region is allowed; only a non-blank one must match the pattern.
            regionCode.isNotBlank() && !regionCodePattern.matches(regionCode) -> "ROOM REGION CODE IS INVALID"
            room.city.trim().length < 2 -> "ROOM CITY IS REQUIRED"
            !validTimeZone(room.timeZoneId) -> "ROOM TIME ZONE IS INVALID"
            else -> null
        }
    }

    fun validateEvent(event: WorldEventRecord): String? {
        val countryCode = normalizeCountryCode(event.countryCode)
        val regionCode = normalizeRegionCode(event.regionCode)
        val discipline = canonicalDisciplineCode(event.disciplineCode)
        // Any non-null value, even whitespace, stays non-null after trimming, which matters for
        // the OPEN check below.
        val juniorPolicyId = event.juniorPolicyId?.trim()?.uppercase(Locale.ROOT)
        return when {
            !validateStableId(event.eventId, WorldDirectoryEntityType.EVENT) -> "INVALID WORLD EVENT ID"
            event.roomId != null && !validateStableId(event.roomId, WorldDirectoryEntityType.ROOM) ->
                "INVALID WORLD ROOM ID"
            event.displayName.trim().length < 3 -> "EVENT NAME IS REQUIRED"
            discipline == null -> "UNKNOWN CUE-SPORT DISCIPLINE"
            countryCode.length != 2 -> "EVENT REQUIRES A 2-LETTER COUNTRY CODE"
            regionCode.isNotBlank() && !regionCodePattern.matches(regionCode) -> "EVENT REGION CODE IS INVALID"
            event.city.trim().length < 2 -> "EVENT CITY IS REQUIRED"
            event.startsAtMillis < 0L -> "EVENT START TIME CANNOT BE NEGATIVE"
            event.endsAtMillis != null && event.endsAtMillis < event.startsAtMillis ->
                "EVENT END TIME CANNOT PRECEDE START TIME"
            event.eventType == WorldEventType.JUNIOR_EVENT &&
                event.competitionDivision != WorldCompetitionDivision.JUNIOR ->
                "JUNIOR EVENT TYPE REQUIRES JUNIOR DIVISION"
            // A JUNIOR division needs a policy id of 3 to 64 uppercase letters, digits,
            // underscores or hyphens, checked after trimming and uppercasing.
            event.competitionDivision == WorldCompetitionDivision.JUNIOR &&
                (juniorPolicyId.isNullOrBlank() || !juniorPolicyIdPattern.matches(juniorPolicyId)) ->
                "JUNIOR EVENT REQUIRES A VALID JUNIOR POLICY ID"
            // Blank input such as "  " becomes "" rather than null, so it is rejected here as
            // well.
            event.competitionDivision == WorldCompetitionDivision.OPEN && juniorPolicyId != null ->
                "OPEN EVENT CANNOT USE A JUNIOR POLICY ID"
            else -> null
        }
    }

    fun validateEventAtRoom(
        event: WorldEventRecord,
        room: WorldRoomRecord
    ): String? {
        // Each record's own error comes before any mismatch error, and the event's comes before
        // the room's.
        validateEvent(event)?.let { return it }
        validateRoom(room)?.let { return it }
        return when {
            // Raw comparison: an event with a null roomId, or with an id differing only in case,
            // fails here even though both passed validation.
            event.roomId != room.roomId -> "EVENT ROOM ID DOES NOT MATCH ROOM"
            normalizeCountryCode(event.countryCode) != normalizeCountryCode(room.countryCode) ->
                "EVENT COUNTRY DOES NOT MATCH ROOM"
            // Regions are compared only when both sides have one, so a blank region on either side
            // never causes a mismatch.
            normalizeRegionCode(event.regionCode).isNotBlank() &&
                normalizeRegionCode(room.regionCode).isNotBlank() &&
                normalizeRegionCode(event.regionCode) != normalizeRegionCode(room.regionCode) ->
                "EVENT REGION DOES NOT MATCH ROOM"
            // City names are compared after trimming and ignoring case.
            event.city.trim().lowercase(Locale.ROOT) != room.city.trim().lowercase(Locale.ROOT) ->
                "EVENT CITY DOES NOT MATCH ROOM"
            else -> null
        }
    }

    fun validateTable(table: WorldTableRecord): String? = when {
        !validateStableId(table.tableId, WorldDirectoryEntityType.TABLE) -> "INVALID WORLD TABLE ID"
        !validateStableId(table.eventId, WorldDirectoryEntityType.EVENT) -> "INVALID WORLD EVENT ID"
        table.roomId != null && !validateStableId(table.roomId, WorldDirectoryEntityType.ROOM) ->
            "INVALID WORLD ROOM ID"
        table.displayName.trim().isBlank() -> "TABLE NAME IS REQUIRED"
        table.liveSessionId != null && table.liveSessionId.isBlank() -> "LIVE SESSION ID CANNOT BE BLANK"
        else -> null
    }

    fun validateMatch(match: WorldMatchRecord): String? {
        val discipline = canonicalDisciplineCode(match.disciplineCode)
        val hasPlayerOne = !match.playerOneId.isNullOrBlank()
        val hasPlayerTwo = !match.playerTwoId.isNullOrBlank()
        val hasTeamOne = !match.teamOneId.isNullOrBlank()
        val hasTeamTwo = !match.teamTwoId.isNullOrBlank()
        // Counts the participant slots that hold a non-blank value, per kind.
        val playerParticipantCount = listOf(hasPlayerOne, hasPlayerTwo).count { it }
        val teamParticipantCount = listOf(hasTeamOne, hasTeamTwo).count { it }
        return when {
            !validateStableId(match.matchId, WorldDirectoryEntityType.MATCH) -> "INVALID WORLD MATCH ID"
            !validateStableId(match.eventId, WorldDirectoryEntityType.EVENT) -> "INVALID WORLD EVENT ID"
            match.tableId != null && !validateStableId(match.tableId, WorldDirectoryEntityType.TABLE) ->
                "INVALID WORLD TABLE ID"
            discipline == null -> "UNKNOWN CUE-SPORT DISCIPLINE"
            // For example, playerOneId and teamTwoId both set gives counts 1 and 1, which fails
            // here before the two-participant check.
            playerParticipantCount > 0 && teamParticipantCount > 0 ->
                "MATCH CANNOT MIX PLAYER AND TEAM PARTICIPANTS"
            playerParticipantCount == 1 || teamParticipantCount == 1 -> "MATCH REQUIRES TWO PARTICIPANTS"
            // A match with no participants passes only while its status is SCHEDULED.
            playerParticipantCount == 0 && teamParticipantCount == 0 &&
                match.status != WorldDirectoryMatchStatus.SCHEDULED ->
                "ACTIVE MATCH REQUIRES PARTICIPANTS"
            // Blank ids are counted as absent above but are still non-null here, so playerOneId =
            // "" fails this check even when the match has no other participants.
            match.playerOneId != null && !validPlayerId(match.playerOneId) -> "PLAYER ONE ID IS INVALID"
            match.playerTwoId != null && !validPlayerId(match.playerTwoId) -> "PLAYER TWO ID IS INVALID"
            match.teamOneId != null && !validTeamId(match.teamOneId) -> "TEAM ONE ID IS INVALID"
            match.teamTwoId != null && !validTeamId(match.teamTwoId) -> "TEAM TWO ID IS INVALID"
            match.scheduledAtMillis != null && match.scheduledAtMillis < 0L -> "MATCH TIME CANNOT BE NEGATIVE"
            match.liveSessionId != null && match.liveSessionId.isBlank() -> "LIVE SESSION ID CANNOT BE BLANK"
            // An empty liveSessionId is already caught by the blank check above, so this rule
            // mainly catches a LIVE match with a null session.
            match.status == WorldDirectoryMatchStatus.LIVE && match.liveSessionId.isNullOrBlank() ->
                "LIVE MATCH REQUIRES A LIVE SESSION ID"
            else -> null
        }
    }

    fun validateMatchForEvent(
        match: WorldMatchRecord,
        event: WorldEventRecord
    ): String? {
        validateMatch(match)?.let { return it }
        validateEvent(event)?.let { return it }
        return when {
            match.eventId != event.eventId -> "MATCH EVENT ID DOES NOT MATCH EVENT"
            // Canonical codes are compared, so two different inputs that the catalog resolves to
            // the same discipline still match.
            canonicalDisciplineCode(match.disciplineCode) != canonicalDisciplineCode(event.disciplineCode) ->
                "MATCH DISCIPLINE DOES NOT MATCH EVENT"
            match.competitionDivision != event.competitionDivision ->
                "MATCH COMPETITION DIVISION DOES NOT MATCH EVENT"
            else -> null
        }
    }

    fun validateTableForEvent(
        table: WorldTableRecord,
        event: WorldEventRecord
    ): String? {
        validateTable(table)?.let { return it }
        validateEvent(event)?.let { return it }
        return when {
            table.eventId != event.eventId -> "TABLE EVENT ID DOES NOT MATCH EVENT"
            // The room is checked only when the event names one. A table with a null roomId then
            // fails against an event that has a room.
            event.roomId != null && table.roomId != event.roomId -> "TABLE ROOM ID DOES NOT MATCH EVENT ROOM"
            else -> null
        }
    }

    private fun validPlayerId(value: String): Boolean =
        Regex("BHL-[A-Z]{2}-[A-Z0-9]{12}").matches(value.trim().uppercase(Locale.ROOT))

    private fun validTeamId(value: String): Boolean =
        Regex("BHT-[A-Z]{2}-[A-Z0-9]{8}").matches(value.trim().uppercase(Locale.ROOT))

    /**
     * ZoneId.of accepts region ids such as "Europe/Paris" and offsets such as "+02:00", and it
     * throws DateTimeException for any other value.
     */
    private fun validTimeZone(value: String): Boolean = value.isNotBlank() && try {
        ZoneId.of(value.trim())
        true
    } catch (e: DateTimeException) {
        false
    }
}
