/*
 * Validates creator payout profiles and direct-tip contribution records, and totals one creator's
 * earnings in minor currency units. countryProfile derives the rail, currency and provider a
 * country expects. validatePayoutProfile checks a profile against that expectation, and
 * canMonetize adds readiness and age rules on top of it. summarize runs each record through
 * validateContribution and drops failing or unrelated records silently instead of raising. Each
 * validator returns the message of the first rule that fails, or null when all pass.
 */
package com.talnetor

import java.util.Locale
import kotlin.text.Regex

/**
 * Pure validation and accounting contract for creator direct-tip earnings.
 *
 * Phase 1 allows no platform fee on direct tips. Payment-processor fees are still recorded.
 *
 * Mainland China payouts must use the China regional payout adapter.
 */
object CreatorEarningsContract {
    /**
     * Inclusive bounds applied to grossAmountMinor in validateContribution; the same minor-unit
     * limits apply whatever the currency.
     */
    const val MIN_TIP_MINOR = 50L
    const val MAX_TIP_MINOR = 100_000L
    /**
     * validateContribution rejects any record whose platformFeeMinor differs from this value.
     */
    const val PHASE_ONE_PLATFORM_TIP_FEE_MINOR = 0L

    /**
     * Matched only after trimming and uppercasing, so lowercase input still passes; the two-letter
     * segment is followed by exactly twelve letters or digits.
     */
    private val playerIdPattern = Regex("^BHL-[A-Z]{2}-[A-Z0-9]{12}$")
    private val currencyPattern = Regex("^[A-Z]{3}$")
    /**
     * Allows 2 to 40 uppercase letters, digits, underscores or hyphens.
     */
    private val providerCodePattern = Regex("^[A-Z0-9_-]{2,40}$")

    /**
     * Normalizes the code through WorldCountryCatalog, then maps it to a profile. CN gets the
     * regional adapter rail with approval required, and HK gets the global rail in HKD. Every
     * other code gets the global rail with defaultCurrency. validatePayoutProfile uses the result
     * as its reference.
     */
    fun countryProfile(
        countryCode: String
    ): CreatorCountryPayoutProfile {
        // Whatever this returns, even a code that is not two letters, reaches the else branch
        // unchanged.
        val normalizedCountry = WorldCountryCatalog.normalizedCountryCode(countryCode)

        return when (normalizedCountry) {
            "CN" -> CreatorCountryPayoutProfile(
                countryCode = "CN",
                settlementCurrency = "CNY",
                payoutRail = CreatorPayoutRail.CHINA_REGIONAL_ADAPTER,
                providerCode = "CHINA_ADAPTER_PENDING",
                requiresRegionalApproval = true
            )

            "HK" -> CreatorCountryPayoutProfile(
                countryCode = "HK",
                settlementCurrency = "HKD",
                payoutRail = CreatorPayoutRail.GLOBAL_MARKETPLACE,
                providerCode = "GLOBAL_CONNECT",
                requiresRegionalApproval = false
            )

            else -> CreatorCountryPayoutProfile(
                countryCode = normalizedCountry,
                settlementCurrency = defaultCurrency(normalizedCountry),
                payoutRail = CreatorPayoutRail.GLOBAL_MARKETPLACE,
                providerCode = "GLOBAL_CONNECT",
                requiresRegionalApproval = false
            )
        }
    }

    /**
     * Checks run in order and only the earliest failure is reported, so a profile with several
     * faults shows just one message.
     */
    fun validatePayoutProfile(profile: CreatorPayoutProfile): String? {
        val creatorId = profile.playerId.trim().uppercase(Locale.ROOT)
        val country = WorldCountryCatalog.normalizedCountryCode(profile.countryCode)
        val currency = profile.settlementCurrency.trim().uppercase(Locale.ROOT)
        val provider = profile.payoutProviderCode.trim().uppercase(Locale.ROOT)
        // Only payoutRail of the expected profile is compared below; its currency and provider are
        // not checked against the profile.
        val expectedProfile = countryProfile(country)

        return when {
            !playerIdPattern.matches(creatorId) -> "PERMANENT BHL PLAYER ID IS REQUIRED"
            country.length != 2 -> "PAYOUT PROFILE REQUIRES A 2-LETTER COUNTRY CODE"
            !currencyPattern.matches(currency) -> "PAYOUT CURRENCY MUST USE ISO 4217 CODE"
            !providerCodePattern.matches(provider) -> "PAYOUT PROVIDER CODE IS INVALID"
            // For CN the expected rail is CHINA_REGIONAL_ADAPTER, so a CN profile on
            // GLOBAL_MARKETPLACE fails here, before the provider check.
            profile.payoutRail != expectedProfile.payoutRail ->
                "PAYOUT RAIL DOES NOT MATCH CREATOR COUNTRY"
            // Reached only once the rail already matches, so this catches a CN profile on the
            // regional rail that still names the global provider.
            country == "CN" &&
                provider == "GLOBAL_CONNECT" ->
                "MAINLAND CHINA REQUIRES THE CHINA REGIONAL PAYOUT ADAPTER"
            // A null reference passes; only a present reference whose untrimmed length falls
            // outside 4 to 160 fails.
            profile.providerAccountRef?.length?.let { it !in 4..160 } == true ->
                "PROVIDER ACCOUNT REFERENCE IS INVALID"
            // A blank reference of four or more spaces passes the length check above, so READY
            // profiles catch it here; non-READY profiles may omit it.
            profile.readiness == CreatorPayoutReadiness.READY &&
                profile.providerAccountRef.isNullOrBlank() ->
                "READY PAYOUT PROFILE REQUIRES A PROVIDER ACCOUNT REFERENCE"
            else -> null
        }
    }

    /**
     * True only for a valid READY profile that is ADULT, or JUNIOR with both guardian approval and
     * provider support for minor payouts.
     */
    fun canMonetize(
        profile: CreatorPayoutProfile
    ): Boolean {
        if (validatePayoutProfile(profile) != null) {
            return false
        }

        if (profile.readiness != CreatorPayoutReadiness.READY) {
            return false
        }

        // As an expression with no else branch, this when must list every age class for the code
        // to compile.
        return when (profile.ageClass) {
            CreatorAgeClass.ADULT -> true
            CreatorAgeClass.JUNIOR ->
                profile.guardianApproved &&
                    profile.providerMinorPayoutSupported
        }
    }

    /**
     * summarize relies on this returning null to decide which records count toward totals.
     */
    fun validateContribution(
        record: CreatorContributionRecord
    ): String? {
        // IDs are trimmed first, so whitespace-only values fail the blank checks.
        val contributionId = record.contributionId.trim()
        val creatorId = record.creatorPlayerId.trim().uppercase(Locale.ROOT)
        val streamId = record.streamId.trim()
        val currency = record.currency.trim().uppercase(Locale.ROOT)

        return when {
            contributionId.isBlank() -> "CONTRIBUTION ID IS REQUIRED"
            !playerIdPattern.matches(creatorId) ->
                "PERMANENT BHL CREATOR ID IS REQUIRED"
            streamId.isBlank() -> "STREAM ID IS REQUIRED"
            !currencyPattern.matches(currency) ->
                "TIP CURRENCY MUST USE ISO 4217 CODE"
            // For example, 49 fails while 50 and 100000 pass, since the range is inclusive.
            record.grossAmountMinor !in MIN_TIP_MINOR..MAX_TIP_MINOR ->
                "TIP AMOUNT IS OUTSIDE THE PHASE ONE LIMIT"
            record.processorFeeMinor < 0L ->
                "PROCESSOR FEE CANNOT BE NEGATIVE"
            record.platformFeeMinor != PHASE_ONE_PLATFORM_TIP_FEE_MINOR ->
                "PHASE ONE DIRECT CREATOR TIPS CANNOT INCLUDE A BILLIARDHUTCH PLATFORM FEE"
            // For gross 500, refunds from 0 to 500 inclusive are accepted.
            record.refundedAmountMinor !in 0L..record.grossAmountMinor ->
                "REFUND AMOUNT IS INVALID"
            (record.processorFeeMinor + record.platformFeeMinor) >
                // The platform fee is already known to be zero here, so this compares the
                // processor fee alone with the gross; gross 50 with fee 51 fails.
                record.grossAmountMinor ->
                "FEES CANNOT EXCEED THE TIP"
            // Unlike the profile's account reference, this one is trimmed before the 4 to 160
            // length check.
            record.providerPaymentRef.trim().length !in 4..160 ->
                "PROVIDER PAYMENT REFERENCE IS INVALID"
            record.createdAtMillis < 0L ->
                "CONTRIBUTION TIME CANNOT BE NEGATIVE"
            record.hasDigitalPerk ->
                "PHASE ONE DIRECT CREATOR TIP CANNOT GRANT DIGITAL CONTENT OR PERKS"
            // REFUNDED requires refund equal to gross, e.g. gross 500 needs exactly 500.
            record.status == CreatorContributionStatus.REFUNDED &&
                record.refundedAmountMinor != record.grossAmountMinor ->
                "FULLY REFUNDED CONTRIBUTION MUST REFUND THE FULL TIP"
            // PARTIALLY_REFUNDED allows 1 through gross minus one, e.g. 1 to 499 for gross 500;
            // other statuses are not tied to the refund amount.
            record.status == CreatorContributionStatus.PARTIALLY_REFUNDED &&
                record.refundedAmountMinor !in 1 until record.grossAmountMinor ->
                "PARTIAL REFUND MUST BE GREATER THAN ZERO AND LESS THAN THE TIP"
            else -> null
        }
    }

    /**
     * A malformed creator ID or currency throws IllegalArgumentException through require, while
     * bad or unrelated records are simply left out.
     */
    fun summarize(
        creatorPlayerId: String,
        currency: String,
        records: List<CreatorContributionRecord>
    ): CreatorEarningsSummary {
        val normalizedCreatorId = creatorPlayerId.trim().uppercase(Locale.ROOT)
        require(playerIdPattern.matches(normalizedCreatorId)) {
            "INVALID BHL CREATOR ID"
        }

        val normalizedCurrency = currency.trim().uppercase(Locale.ROOT)
        require(currencyPattern.matches(normalizedCurrency)) {
            "INVALID CURRENCY"
        }

        // Records match on the same trimmed, uppercased ID and currency, so case or whitespace
        // differences still match; statuses outside the five listed are excluded entirely.
        val includedRecords = records.filter { record ->
            validateContribution(record) == null &&
                record.creatorPlayerId
                    .trim()
                    .uppercase(Locale.ROOT) == normalizedCreatorId &&
                record.currency
                    .trim()
                    .uppercase(Locale.ROOT) == normalizedCurrency
        }.filter { record ->
            record.status in setOf(
                CreatorContributionStatus.SUCCEEDED,
                CreatorContributionStatus.PARTIALLY_REFUNDED,
                CreatorContributionStatus.REFUNDED,
                CreatorContributionStatus.DISPUTED,
                CreatorContributionStatus.REVERSED
            )
        }

        // Gross, fee and refund totals span all kept records. The net figures split them: DISPUTED
        // and REVERSED go here, SUCCEEDED and PARTIALLY_REFUNDED go to available. REFUNDED records
        // count in neither net figure.
        val protectedAmount = includedRecords
            .filter { record ->
                record.status in setOf(
                    CreatorContributionStatus.DISPUTED,
                    CreatorContributionStatus.REVERSED
                )
            }
            .sumOf { record -> record.creatorNetMinor }

        val availableAmount = includedRecords
            .filter { record ->
                record.status in setOf(
                    CreatorContributionStatus.SUCCEEDED,
                    CreatorContributionStatus.PARTIALLY_REFUNDED
                )
            }
            .sumOf { record -> record.creatorNetMinor }

        // The summary carries the normalized ID and currency, not the raw arguments.
        return CreatorEarningsSummary(
            creatorPlayerId = normalizedCreatorId,
            currency = normalizedCurrency,
            grossMinor = includedRecords.sumOf { record -> record.grossAmountMinor },
            processorFeesMinor = includedRecords.sumOf { record -> record.processorFeeMinor },
            platformFeesMinor = includedRecords.sumOf { record -> record.platformFeeMinor },
            refundsMinor = includedRecords.sumOf { record -> record.refundedAmountMinor },
            disputedOrReversedMinor = protectedAmount,
            availableNetMinor = availableAmount
        )
    }

    /**
     * Joins the trimmed stream ID and payment reference as TIP-stream-reference and hands it to
     * CloudTournamentContract.safeDocumentId for its final form.
     */
    fun safeContributionId(
        streamId: String,
        providerPaymentRef: String
    ): String =
        CloudTournamentContract.safeDocumentId(
            "TIP-${streamId.trim()}-${providerPaymentRef.trim()}"
        )

    /**
     * Reached only from countryProfile's fallback branch, so CN and HK never get here; any
     * unlisted code, including unrecognised ones, yields USD.
     */
    private fun defaultCurrency(
        countryCode: String
    ): String = when (countryCode) {
        "US" -> "USD"
        "BR" -> "BRL"
        "JP" -> "JPY"
        "KR" -> "KRW"
        "PH" -> "PHP"
        "AU" -> "AUD"
        "NZ" -> "NZD"
        "CA" -> "CAD"
        "IN" -> "INR"
        "MX" -> "MXN"
        "GB" -> "GBP"
        else -> "USD"
    }
}
