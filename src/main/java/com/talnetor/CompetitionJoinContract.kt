/*
 * Holds the rules for competition join requests. validate returns the first problem found as an
 * uppercase message, or null when the request passes. The transition checks allow only moves out
 * of PENDING: to APPROVED or DECLINED by a director, or to WITHDRAWN by the participant.
 */
package com.talnetor

object CompetitionJoinContract {
    /**
     * Matched against the trimmed, uppercased id, so lowercase input that otherwise fits the
     * pattern still passes.
     */
    private val playerIdPattern = Regex("^BHL-[A-Z]{2}-[A-Z0-9]{12}$")
    private val teamIdPattern = Regex("^BHT-[A-Z]{2}-[A-Z0-9]{8}$")

    /**
     * Checks run in order and the first failure wins. The id pattern is chosen by participantType,
     * and any other type skips the id checks.
     */
    fun validate(request: CompetitionJoinRequest): String? {
        val normalizedId = request.participantId.trim().uppercase()
        return when {
            request.requestId.trim().isBlank() -> "JOIN REQUEST ID IS REQUIRED"
            request.targetId.trim().isBlank() -> "LEAGUE OR TOURNAMENT ID IS REQUIRED"
            request.displayName.trim().length < 2 -> "PLAYER OR TEAM NAME IS REQUIRED"
            request.participantType == CompetitionJoinParticipantType.PLAYER &&
                !playerIdPattern.matches(normalizedId) ->
                "PERMANENT BHL PLAYER ID IS REQUIRED"

            request.participantType == CompetitionJoinParticipantType.TEAM &&
                !teamIdPattern.matches(normalizedId) ->
                "PERMANENT BHT TEAM ID IS REQUIRED"

            // A null division passes, while one made only of spaces fails.
            request.requestedDivisionId?.trim()?.isBlank() == true -> "DIVISION ID CANNOT BE BLANK"
            request.requestedAtMillis < 0 -> "JOIN REQUEST TIME CANNOT BE NEGATIVE"
            else -> null
        }
    }

    fun canParticipantWithdraw(status: CompetitionJoinStatus): Boolean =
        status == CompetitionJoinStatus.PENDING

    fun canDirectorTransition(
        from: CompetitionJoinStatus,
        to: CompetitionJoinStatus
    ): Boolean =
        from == CompetitionJoinStatus.PENDING &&
            to in setOf(CompetitionJoinStatus.APPROVED, CompetitionJoinStatus.DECLINED)

    fun canParticipantTransition(
        from: CompetitionJoinStatus,
        to: CompetitionJoinStatus
    ): Boolean = from == CompetitionJoinStatus.PENDING &&
        to == CompetitionJoinStatus.WITHDRAWN
}
