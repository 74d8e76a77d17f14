/*
 * Decides whether a player may enter a junior event and what may be shown about them publicly, and
 * keeps no state between calls. evaluateEligibility runs the profile, policy, country, age,
 * age-band and consent checks in that order and stops at the first failure. permissions builds on
 * that decision, and sanitizedPublicProfile builds on permissions, so each of these calls reruns
 * every check beneath it. The validate methods return null for valid input and an upper-case
 * reason string otherwise.
 */
package com.talnetor

import java.util.GregorianCalendar

object BilliardHutchJuniorsContract {
    /**
     * The range checks catch out-of-bounds parts. Reading timeInMillis on a non-lenient
     * GregorianCalendar throws for an impossible day, and runCatching turns that into false. For
     * example, 2023-02-29 passes the ranges but fails here, while 2024-02-29 is accepted. The
     * month is lowered by one because Calendar months start at zero.
     */
    fun validateDate(value: JuniorDate): Boolean {
        if (value.year !in 1900..3000 || value.month !in 1..12 || value.day !in 1..31) {
            return false
        }
        return runCatching {
            GregorianCalendar(value.year, value.month - 1, value.day).apply {
                isLenient = false
            }.timeInMillis
        }.isSuccess
    }

    /**
     * Returns the number of completed years, or null when either date is invalid or onDate falls
     * before the birth date.
     */
    fun ageOn(birthDate: JuniorDate, onDate: JuniorDate): Int? {
        if (!validateDate(birthDate) || !validateDate(onDate)) return null
        if (onDate.compareDates(birthDate) < 0) return null
        var age = onDate.year - birthDate.year
        // One year is taken off when the birthday has not yet come round in onDate's year. Born
        // 2010-06-15, the age on 2024-06-14 is 14 - 1 = 13. A 29 February birthday counts from 1
        // March in other years.
        if (onDate.month < birthDate.month ||
            (onDate.month == birthDate.month && onDate.day < birthDate.day)
        ) {
            age -= 1
        }
        return age
    }

    /**
     * Returns the first problem found, or null. Band codes are compared after trimming and
     * upper-casing, so "u12" and " U12 " count as duplicates. Bands may come in any order and may
     * leave gaps between ages. A band whose minimum equals its maximum covers a single age.
     */
    fun validatePolicy(policy: JuniorEligibilityPolicy): String? {
        val code = WorldCountryCatalog.normalizedCountryCode(policy.countryCode)
        if (policy.policyId.trim().length < 3) return "JUNIOR POLICY ID IS REQUIRED"
        if (code.length != 2) return "JUNIOR POLICY REQUIRES A 2-LETTER COUNTRY CODE"
        if (policy.ageBands.isEmpty()) return "JUNIOR POLICY REQUIRES AT LEAST ONE AGE BAND"

        val seenCodes = mutableSetOf<String>()
        val intervals = mutableListOf<IntRange>()
        for (band in policy.ageBands) {
            val bandCode = band.code.trim().uppercase()
            if (bandCode.isBlank()) return "JUNIOR AGE BAND CODE IS REQUIRED"
            if (!seenCodes.add(bandCode)) return "JUNIOR AGE BAND CODES MUST BE UNIQUE"
            if (band.displayName.trim().length < 2) return "JUNIOR AGE BAND NAME IS REQUIRED"
            if (band.minimumAge < 0 || band.maximumAge < band.minimumAge) {
                return "JUNIOR AGE BAND RANGE IS INVALID"
            }
            val range = band.minimumAge..band.maximumAge
            // Ranges are inclusive, so 10..12 and 12..14 overlap at 12, while 10..12 and 13..15 do
            // not. Each band is checked against every earlier band.
            if (intervals.any { it.rangesOverlap(range) }) {
                return "JUNIOR AGE BANDS CANNOT OVERLAP"
            }
            intervals.add(range)
        }
        return null
    }

    fun validatePrivateProfile(profile: JuniorPrivateProfileInput): String? {
        val countryCode = WorldCountryCatalog.normalizedCountryCode(profile.countryCode)
        // The prefix check runs on the untrimmed ID, so a leading space makes it fail.
        if (profile.playerId.isBlank() || !profile.playerId.startsWith("BHL-")) {
            return "PERMANENT BHL PLAYER ID IS REQUIRED"
        }
        if (profile.displayName.trim().length < 2) return "PLAYER DISPLAY NAME IS REQUIRED"
        if (!validateDate(profile.birthDate)) return "VALID PRIVATE BIRTH DATE IS REQUIRED"
        if (countryCode.length != 2) return "2-LETTER COUNTRY CODE IS REQUIRED"
        if (profile.regionCode.trim().length > 32) return "REGION CODE IS TOO LONG"
        if (profile.disciplineCodes.isEmpty()) {
            return "AT LEAST ONE CUE-SPORT DISCIPLINE IS REQUIRED"
        }
        // Every discipline code must be known to CueSportsCatalog. One unknown code rejects the
        // whole profile.
        val invalidDiscipline = profile.disciplineCodes.any {
            CueSportsCatalog.find(it) == null
        }
        return if (invalidDiscipline) "UNKNOWN CUE-SPORT DISCIPLINE" else null
    }

    fun evaluateEligibility(
        profile: JuniorPrivateProfileInput,
        policy: JuniorEligibilityPolicy,
        competitionDate: JuniorDate
    ): JuniorEligibilityDecision {
        // The profile is checked before the policy, so when both are invalid the reason names the
        // profile problem. guardianConsentRequired always echoes the policy flag, including on
        // failures.
        val profileError = validatePrivateProfile(profile)
        if (profileError != null) {
            return JuniorEligibilityDecision(
                eligible = false,
                ageOnCompetitionDate = null,
                ageBandCode = null,
                ageBandDisplayName = null,
                guardianConsentRequired = policy.guardianConsentRequired,
                reason = profileError
            )
        }
        val policyError = validatePolicy(policy)
        if (policyError != null) {
            return JuniorEligibilityDecision(
                eligible = false,
                ageOnCompetitionDate = null,
                ageBandCode = null,
                ageBandDisplayName = null,
                guardianConsentRequired = policy.guardianConsentRequired,
                reason = policyError
            )
        }

        // Both codes pass through the same normalization before they are compared.
        val playerCountry = WorldCountryCatalog.normalizedCountryCode(profile.countryCode)
        val policyCountry = WorldCountryCatalog.normalizedCountryCode(policy.countryCode)
        if (playerCountry != policyCountry) {
            return JuniorEligibilityDecision(
                eligible = false,
                ageOnCompetitionDate = null,
                ageBandCode = null,
                ageBandDisplayName = null,
                guardianConsentRequired = policy.guardianConsentRequired,
                reason = "JUNIOR POLICY COUNTRY DOES NOT MATCH PLAYER COUNTRY"
            )
        }

        val age = ageOn(profile.birthDate, competitionDate)
            ?: return JuniorEligibilityDecision(
                eligible = false,
                ageOnCompetitionDate = null,
                ageBandCode = null,
                ageBandDisplayName = null,
                guardianConsentRequired = policy.guardianConsentRequired,
                reason = "COMPETITION DATE MUST BE ON OR AFTER BIRTH DATE"
            )
        // validatePolicy forbids overlapping bands, so at most one band can contain the age. The
        // age is still reported when no band matches.
        val band = policy.ageBands.firstOrNull { age in it.minimumAge..it.maximumAge }
            ?: return JuniorEligibilityDecision(
                eligible = false,
                ageOnCompetitionDate = age,
                ageBandCode = null,
                ageBandDisplayName = null,
                guardianConsentRequired = policy.guardianConsentRequired,
                reason = "PLAYER IS OUTSIDE THIS JUNIOR EVENT'S AGE BANDS"
            )

        if (policy.guardianConsentRequired &&
            profile.guardianConsentStatus != JuniorConsentStatus.APPROVED
        ) {
            // Consent is checked only after a band is found, so this failure still reports the age
            // and the band.
            return JuniorEligibilityDecision(
                eligible = false,
                ageOnCompetitionDate = age,
                ageBandCode = band.code.trim().uppercase(),
                ageBandDisplayName = band.displayName.trim(),
                guardianConsentRequired = true,
                reason = "GUARDIAN CONSENT IS REQUIRED"
            )
        }

        return JuniorEligibilityDecision(
            eligible = true,
            ageOnCompetitionDate = age,
            ageBandCode = band.code.trim().uppercase(),
            ageBandDisplayName = band.displayName.trim(),
            guardianConsentRequired = policy.guardianConsentRequired,
            reason = null
        )
    }

    /**
     * An ineligible player gets every permission set to false, with the eligibility reason.
     * Otherwise, directory and match-ready board visibility both follow publicProfileEnabled. Live
     * streaming also needs the grant when the policy requires it. For example, a public profile
     * under a policy that requires authorization, with no grant, is listed but cannot stream, and
     * reason is set even though the player is eligible.
     */
    fun permissions(
        profile: JuniorPrivateProfileInput,
        policy: JuniorEligibilityPolicy,
        competitionDate: JuniorDate,
        liveStreamGuardianAuthorizationGranted: Boolean
    ): JuniorPermissions {
        val eligibility = evaluateEligibility(profile, policy, competitionDate)
        if (!eligibility.eligible) {
            return JuniorPermissions(
                juniorEligible = false,
                canAppearInPublicDirectory = false,
                canAppearOnMatchReadyBoard = false,
                canStreamLive = false,
                reason = eligibility.reason
            )
        }

        val publicProfile = profile.publicProfileEnabled
        val liveAllowed = publicProfile && (
            !policy.liveStreamGuardianAuthorizationRequired ||
                liveStreamGuardianAuthorizationGranted
            )
        return JuniorPermissions(
            juniorEligible = true,
            canAppearInPublicDirectory = publicProfile,
            canAppearOnMatchReadyBoard = publicProfile,
            canStreamLive = liveAllowed,
            reason = when {
                // A disabled profile is reported first because it also blocks streaming.
                !publicProfile -> "PUBLIC JUNIOR PROFILE IS DISABLED"
                !liveAllowed -> "JUNIOR LIVE-STREAM AUTHORIZATION IS REQUIRED"
                else -> null
            }
        )
    }

    fun sanitizedPublicProfile(
        profile: JuniorPrivateProfileInput,
        policy: JuniorEligibilityPolicy,
        competitionDate: JuniorDate
    ): JuniorPublicProfile? {
        // False is passed for the live grant because only directory visibility is read from the
        // result.
        val permissions = permissions(profile, policy, competitionDate, false)
        if (!permissions.canAppearInPublicDirectory) return null
        // Eligibility is evaluated again because JuniorPermissions, as built in permissions,
        // carries no age-band fields.
        val eligibility = evaluateEligibility(profile, policy, competitionDate)
        val bandCode = eligibility.ageBandCode ?: return null
        val bandName = eligibility.ageBandDisplayName ?: return null
        // The public copy is built without the birth date or exact age and exposes only the band.
        // Discipline codes are replaced by the catalog's code, unknown ones are dropped, and the
        // result is sorted with duplicates removed.
        return JuniorPublicProfile(
            playerId = profile.playerId.trim(),
            displayName = profile.displayName.trim(),
            countryCode = WorldCountryCatalog.normalizedCountryCode(profile.countryCode),
            regionCode = profile.regionCode.trim().uppercase(),
            ageBandCode = bandCode,
            ageBandDisplayName = bandName,
            disciplineCodes = profile.disciplineCodes
                .mapNotNull { CueSportsCatalog.find(it)?.code }
                .toSortedSet()
        )
    }

    /**
     * Orders dates by year, then month, then day. A negative result means the receiver is earlier.
     */
    private fun JuniorDate.compareDates(other: JuniorDate): Int {
        val yearCompare = year.compareTo(other.year)
        if (yearCompare != 0) return yearCompare
        val monthCompare = month.compareTo(other.month)
        if (monthCompare != 0) return monthCompare
        return day.compareTo(other.day)
    }

    private fun IntRange.rangesOverlap(other: IntRange): Boolean =
        first <= other.last && other.first <= last
}
