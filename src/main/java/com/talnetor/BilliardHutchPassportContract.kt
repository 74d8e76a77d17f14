/*
 * Checks a passport input against an ordered list of consistency rules and turns a valid input
 * into a summary. validate returns the first failing rule's message, or null when all rules pass.
 * build requires that null before doing anything else. It then derives truncated percentage rates,
 * takes the headline rating from BilliardHutchRatingContract, orders the ratings by confidence and
 * attaches the achievements list.
 */
package com.talnetor

object BilliardHutchPassportContract {
    /**
     * Rules run in order and stop at the first failure, so an input with several problems reports
     * only the earliest one. The ID prefix check is case-sensitive.
     */
    fun validate(input: BilliardHutchPassportInput): String? {
        if (!input.playerId.startsWith("BHL-")) return "PERMANENT BHL PLAYER ID IS REQUIRED"
        if (input.displayName.isBlank()) return "DISPLAY NAME IS REQUIRED"
        if (input.totalMatches < 0 || input.wins < 0) return "MATCH COUNTS CANNOT BE NEGATIVE"
        if (input.wins > input.totalMatches) return "WINS CANNOT EXCEED MATCHES"
        // The allowed range ends at totalMatches, so with zero matches only zero verified matches
        // passes; negatives also fail here.
        if (input.visionVerifiedMatches !in 0..input.totalMatches) return "VISION VERIFIED MATCHES MUST FIT MATCH HISTORY"
        if (listOf(input.breakAndRuns, input.currentWinStreak, input.tournamentTitles, input.streamedMatches, input.verifiedStreamStreak, input.certifiedVenuesPlayed, input.giantKillerWins, input.real8EarnedRunouts).any { it < 0 }) return "CAREER COUNTS CANNOT BE NEGATIVE"
        if (input.streamedMatches > input.totalMatches) return "STREAMED MATCHES CANNOT EXCEED MATCHES"
        if (input.verifiedStreamStreak > input.visionVerifiedMatches) return "VERIFIED STREAM STREAK CANNOT EXCEED VERIFIED MATCHES"
        if (input.ratings.any { it.playerId != input.playerId }) return "ALL BHR RATINGS MUST BELONG TO THE PASSPORT PLAYER"
        // Duplicates are found by comparing the number of distinct discipline codes with the list
        // size; for example, codes A, B, A give 2 against 3. An empty list passes.
        if (input.ratings.map(BilliardHutchDisciplineRating::disciplineCode).distinct().size != input.ratings.size) return "PASSPORT CANNOT CONTAIN DUPLICATE DISCIPLINE RATINGS"
        return null
    }

    fun build(input: BilliardHutchPassportInput): BilliardHutchPassportSummary {
        // Throws IllegalArgumentException carrying the first failing rule's message, so callers
        // should validate first or catch it.
        require(validate(input) == null) { validate(input)!! }
        // Integer division truncates, so 2 wins in 3 matches gives 200 / 3 = 66. Zero matches
        // yields 0 rather than dividing by zero.
        val winRate = if (input.totalMatches == 0) 0 else input.wins * 100 / input.totalMatches
        val verifiedRate = if (input.totalMatches == 0) 0 else input.visionVerifiedMatches * 100 / input.totalMatches
        // Only the summary's copy of the display name is trimmed. sortedByDescending is stable, so
        // ratings with equal confidence keep their input order.
        return BilliardHutchPassportSummary(input.playerId, input.displayName.trim(), BilliardHutchRatingContract.profileSummaryRating(input.ratings), input.totalMatches, input.wins, winRate, input.visionVerifiedMatches, verifiedRate, input.ratings.sortedByDescending(BilliardHutchDisciplineRating::confidencePercent), achievements(input))
    }

    /**
     * Each badge depends on a single counter reaching its threshold, so the result holds zero to
     * eleven entries in check order. It runs no validation of its own.
     */
    fun achievements(input: BilliardHutchPassportInput): List<PassportAchievement> = buildList {
        if (input.wins >= 1) add(PassportAchievement(PassportAchievementCode.FIRST_WIN, "First Win", "Won the first recorded BilliardHutch match."))
        if (input.visionVerifiedMatches >= 1) add(PassportAchievement(PassportAchievementCode.CAMERA_READY, "Camera Ready", "Completed the first Vision Verified match."))
        if (input.breakAndRuns >= 1) add(PassportAchievement(PassportAchievementCode.FIRST_BREAK_AND_RUN, "Run the Table", "Recorded a verified break-and-run."))
        if (input.giantKillerWins >= 1) add(PassportAchievement(PassportAchievementCode.GIANT_KILLER, "Giant Killer", "Defeated a significantly stronger rated opponent in a qualifying match."))
        if (input.currentWinStreak >= 10) add(PassportAchievement(PassportAchievementCode.HOT_HAND, "Hot Hand", "Won 10 consecutive qualifying matches."))
        if (input.wins >= 100) add(PassportAchievement(PassportAchievementCode.CENTURY_CLUB, "Century Club", "Recorded 100 career wins."))
        if (input.tournamentTitles >= 1) add(PassportAchievement(PassportAchievementCode.TOURNAMENT_CHAMPION, "Tournament Champion", "Won a BilliardHutch-recognized tournament title."))
        if (input.real8EarnedRunouts >= 1) add(PassportAchievement(PassportAchievementCode.REAL8_EARNED_RUNOUT, "Real 8 Runout", "Completed a verified Real 8-Ball earned runout finish."))
        if (input.visionVerifiedMatches >= 25) add(PassportAchievement(PassportAchievementCode.BROADCASTER, "Broadcaster", "Completed 25 Vision Verified matches."))
        if (input.verifiedStreamStreak >= 50) add(PassportAchievement(PassportAchievementCode.IRON_STREAM, "Iron Stream", "Completed 50 consecutive Vision Verified streamed matches."))
        if (input.certifiedVenuesPlayed >= 10) add(PassportAchievement(PassportAchievementCode.ROAD_WARRIOR, "Road Warrior", "Played qualifying matches at 10 certified venues."))
    }
}
