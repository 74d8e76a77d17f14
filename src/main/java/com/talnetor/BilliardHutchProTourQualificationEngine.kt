/*
 * Decides tour card status and world championship entry for one candidate each, by comparing
 * rankings, finishes and champion flags against policy cuts. The two functions share no state, and
 * each trims and uppercases the player id in its decision.
 */
package com.talnetor

object BilliardHutchProTourQualificationEngine {

    /**
     * Rejects a blank player id or any cut below 1 first, so each range 1..cut holds at least one
     * rank.
     */
    fun tourCardDecision(
        candidate: BhptTourCardCandidate,
        policy: BhptQualificationPolicy = BhptQualificationPolicy()
    ): BhptTourCardDecision {
        require(candidate.playerId.isNotBlank()) { "BHPT TOUR CARD CANDIDATE REQUIRES PLAYER ID" }
        require(policy.qSchoolCardCut >= 1) { "BHPT Q SCHOOL CUT MUST BE POSITIVE" }
        require(policy.challengerCardCut >= 1) { "BHPT CHALLENGER CUT MUST BE POSITIVE" }
        require(policy.protectedRankingCut >= 1) { "BHPT PROTECTED RANKING CUT MUST BE POSITIVE" }

        // The first matching branch wins, so a champion exemption outranks a protected ranking,
        // which outranks Q School and then the challenger series. With qSchoolCardCut 8, finish 8
        // gives ACTIVE and finish 9 falls through, and ranks of 0 or below never match.
        val reason = when {
            candidate.championExemption -> Pair(BhptTourCardStatus.EXEMPT, "CHAMPION EXEMPTION")
            candidate.previousSeasonBhptRank != null && candidate.previousSeasonBhptRank in 1..policy.protectedRankingCut -> Pair(BhptTourCardStatus.PROTECTED, "PROTECTED BHPT RANKING")
            candidate.qSchoolFinish != null && candidate.qSchoolFinish in 1..policy.qSchoolCardCut -> Pair(BhptTourCardStatus.ACTIVE, "BHPT Q SCHOOL")
            candidate.challengerSeasonRank != null && candidate.challengerSeasonRank in 1..policy.challengerCardCut -> Pair(BhptTourCardStatus.ACTIVE, "BHPT CHALLENGER SERIES")
            candidate.designatedOpenChampion -> Pair(BhptTourCardStatus.ACTIVE, "DESIGNATED OPEN CHAMPION")
            candidate.approvedPartnerQualifier -> Pair(BhptTourCardStatus.ACTIVE, "APPROVED PARTNER QUALIFIER")
            else -> Pair(BhptTourCardStatus.QUALIFYING, null)
        }
        // Eligibility follows from whether a reason was found, so only QUALIFYING comes back
        // ineligible, with a null reason.
        return BhptTourCardDecision(candidate.playerId.trim().uppercase(), reason.second != null, reason.first, reason.second)
    }

    fun worldChampionshipDecision(candidate: BhptWorldChampionshipCandidate, policy: BhptWorldChampionshipPolicy = BhptWorldChampionshipPolicy()): BhptWorldChampionshipDecision {
        require(candidate.playerId.isNotBlank()) { "BHPT WORLD CANDIDATE REQUIRES PLAYER ID" }
        // Every matching route is collected in check order. Policy cuts are not checked here, and
        // a cut below 1 leaves its range empty.
        val guaranteedReasons = buildList {
            if (candidate.bhptRank != null && candidate.bhptRank in 1..policy.protectedBhptRankingCut) add("PROTECTED BHPT RANKING")
            if (candidate.majorChampion) add("BHPT MAJOR CHAMPION")
            if (candidate.continentalChampionshipFinish != null && candidate.continentalChampionshipFinish in 1..policy.continentalFinishCut) add("CONTINENTAL CHAMPIONSHIP")
            if (candidate.challengerSeasonRank != null && candidate.challengerSeasonRank in 1..policy.challengerSeasonCut) add("CHALLENGER SEASON LEADER")
            if (candidate.designatedNationalOpenChampion) add("DESIGNATED NATIONAL OPEN CHAMPION")
            if (candidate.worldFinalQualifierFinish != null && candidate.worldFinalQualifierFinish in 1..policy.worldFinalQualifierCut) add("WORLD FINAL QUALIFIER")
        }
        return BhptWorldChampionshipDecision(candidate.playerId.trim().uppercase(), guaranteedReasons.isNotEmpty(), guaranteedReasons)
    }
}
