/*
 * Turns raw stream-kit progress counts into a tier, a set of achievements, an earn-back
 * percentage, a verified-match rate and a next-goal message. The single entry point, evaluate,
 * first clamps every input into a consistent range. It then derives each output mainly from the
 * clamped vision-verified count, while streak, featured selections and watch minutes feed only
 * specific achievements or the final goal. The thresholds are the constants on the object, so
 * tier, achievement and goal text stay in step when one changes. It holds no state, so calls may
 * come in any order.
 */
package com.talnetor

object BilliardHutchStreamKitContract {
    const val STREAM_KIT_ELIGIBLE_MATCHES = 3
    const val KIT_EARNED_MATCHES = 20
    const val BROADCASTER_MATCHES = 25
    const val IRON_STREAM_STREAK = 50
    const val CREATOR_ELIGIBLE_MATCHES = 50
    const val CREATOR_ELIGIBLE_WATCH_MINUTES = 1000

    /**
     * Clamping order matters: verified matches are capped by rated matches, and the streak by
     * verified matches, so 10 rated, 15 verified and a streak of 20 become 10 and 10.
     */
    fun evaluate(progress: BilliardHutchStreamKitProgress): BilliardHutchStreamKitResult {
        val totalRatedMatches = progress.totalRatedMatches.coerceAtLeast(0)
        val visionVerifiedMatches = if (totalRatedMatches == 0) {
            0
        } else {
            progress.visionVerifiedMatches.coerceIn(0, totalRatedMatches)
        }
        val currentVerifiedStreak = progress.currentVerifiedStreak.coerceIn(0, visionVerifiedMatches)
        val featuredSelections = progress.featuredSelections.coerceAtLeast(0)
        val watchMinutes = progress.watchMinutes.coerceAtLeast(0)
        val achievements = mutableSetOf<BilliardHutchStreamAchievement>()
        if (visionVerifiedMatches >= 1) achievements += BilliardHutchStreamAchievement.CAMERA_READY
        if (visionVerifiedMatches >= STREAM_KIT_ELIGIBLE_MATCHES) {
            achievements += BilliardHutchStreamAchievement.STREAM_STARTER
        }
        if (visionVerifiedMatches >= KIT_EARNED_MATCHES) {
            achievements += BilliardHutchStreamAchievement.KIT_EARNED
        }
        if (visionVerifiedMatches >= BROADCASTER_MATCHES) {
            achievements += BilliardHutchStreamAchievement.BROADCASTER
        }
        if (featuredSelections >= 1) achievements += BilliardHutchStreamAchievement.FEATURED_PLAYER
        if (currentVerifiedStreak >= IRON_STREAM_STREAK) {
            achievements += BilliardHutchStreamAchievement.IRON_STREAM
        }
        if (visionVerifiedMatches >= CREATOR_ELIGIBLE_MATCHES &&
            watchMinutes >= CREATOR_ELIGIBLE_WATCH_MINUTES
        ) {
            achievements += BilliardHutchStreamAchievement.CREATOR_ELIGIBLE
        }
        // The tier is the highest threshold reached, but CREATOR_ELIGIBLE also needs watch
        // minutes, so 60 verified matches with 500 minutes stays at BROADCASTER.
        val tier = when {
            BilliardHutchStreamAchievement.CREATOR_ELIGIBLE in achievements ->
                BilliardHutchStreamKitTier.CREATOR_ELIGIBLE
            visionVerifiedMatches >= BROADCASTER_MATCHES -> BilliardHutchStreamKitTier.BROADCASTER
            visionVerifiedMatches >= KIT_EARNED_MATCHES -> BilliardHutchStreamKitTier.KIT_EARNED
            visionVerifiedMatches >= STREAM_KIT_ELIGIBLE_MATCHES -> BilliardHutchStreamKitTier.STREAM_KIT_ELIGIBLE
            visionVerifiedMatches >= 1 -> BilliardHutchStreamKitTier.CAMERA_READY
            else -> BilliardHutchStreamKitTier.NOT_STARTED
        }
        // Earn-back starts at STREAM_KIT_ELIGIBLE_MATCHES and scales linearly up to
        // KIT_EARNED_MATCHES: 3 matches give 15, 10 give 50, and 20 or more give 100.
        val earnBackPercent = if (visionVerifiedMatches < STREAM_KIT_ELIGIBLE_MATCHES) {
            0
        } else {
            ((visionVerifiedMatches.coerceAtMost(KIT_EARNED_MATCHES) * 100) / KIT_EARNED_MATCHES)
                .coerceIn(0, 100)
        }
        // Integer division truncates, so 2 verified of 3 rated gives 66.
        val verifiedRatePercent = if (totalRatedMatches <= 0) {
            0
        } else {
            (visionVerifiedMatches * 100) / totalRatedMatches
        }
        // Goals follow the same thresholds as the tiers, and watch minutes matter only from 50
        // verified matches on, so 50 matches with 400 minutes asks for 600 more minutes.
        val nextGoal = when {
            visionVerifiedMatches < 1 -> "COMPLETE YOUR FIRST VISION VERIFIED MATCH"
            visionVerifiedMatches < STREAM_KIT_ELIGIBLE_MATCHES ->
                "${STREAM_KIT_ELIGIBLE_MATCHES - visionVerifiedMatches} MORE VERIFIED MATCHES TO STREAM KIT ELIGIBILITY"
            visionVerifiedMatches < KIT_EARNED_MATCHES ->
                "${KIT_EARNED_MATCHES - visionVerifiedMatches} MORE VERIFIED MATCHES TO EARN THE KIT"
            visionVerifiedMatches < BROADCASTER_MATCHES ->
                "${BROADCASTER_MATCHES - visionVerifiedMatches} MORE VERIFIED MATCHES TO BROADCASTER"
            visionVerifiedMatches < CREATOR_ELIGIBLE_MATCHES ->
                "${CREATOR_ELIGIBLE_MATCHES - visionVerifiedMatches} MORE VERIFIED MATCHES TOWARD CREATOR ELIGIBILITY"
            watchMinutes < CREATOR_ELIGIBLE_WATCH_MINUTES ->
                "${CREATOR_ELIGIBLE_WATCH_MINUTES - watchMinutes} MORE WATCH MINUTES TOWARD CREATOR ELIGIBILITY"
            else -> "CREATOR ELIGIBILITY UNLOCKED"
        }
        return BilliardHutchStreamKitResult(
            tier = tier,
            earnBackPercent = earnBackPercent,
            achievements = achievements,
            nextGoal = nextGoal,
            verifiedRatePercent = verifiedRatePercent.coerceIn(0, 100),
        )
    }
}
