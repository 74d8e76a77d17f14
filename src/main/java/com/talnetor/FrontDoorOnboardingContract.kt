package com.talnetor

/**
 * Onboarding rules for the front door:
 *  - progress labels,
 *  - password guidance, and
 *  - profile preview and identity badges.
 */
object FrontDoorOnboardingContract {

    /** The four numbered onboarding stages. */
    enum class Stage(val label: String) {
        /**
         * Declaration order sets the step numbers, so reordering these renumbers the headlines.
         */
        ACCOUNT("CREATE ACCOUNT"),
        VERIFY_EMAIL("CONFIRM EMAIL"),
        PROFILE("YOUR NAME"),
        PLAYER_ID("YOUR PLAYER ID")
    }

    /** Which [Stage] a front-door step belongs to, if it belongs to one. */
    fun stageFor(step: FrontDoorStep): Stage? = when (step) {
        FrontDoorStep.LOADING,
        FrontDoorStep.WELCOME,
        FrontDoorStep.MEMBER -> null
        FrontDoorStep.VERIFY_EMAIL -> Stage.VERIFY_EMAIL
        FrontDoorStep.PLAYER_PROFILE -> Stage.PROFILE
        FrontDoorStep.PLAYER_ID -> Stage.PLAYER_ID
    }

    data class Progress(val stage: Stage, val number: Int, val total: Int) {
        val headline: String
            get() = "STEP $number OF $total • ${stage.label}"
    }

    /**
     * Number is the 1-based ordinal, e.g. PROFILE gives "STEP 3 OF 4 • YOUR NAME".
     */
    fun progress(stage: Stage): Progress =
        Progress(stage, stage.ordinal + 1, Stage.entries.size)

    /** What joining unlocks. */
    data class Benefit(val title: String, val detail: String)

    val joinBenefits: List<Benefit> = listOf(
        Benefit(
            title = "A PERMANENT PLAYER ID",
            detail = "One BilliardHutch Live ID that follows you to every match, league and tournament."
        ),
        Benefit(
            title = "WATCH AND GO LIVE",
            detail = "Watch live tables, or stream your own match from your phone."
        ),
        Benefit(
            title = "YOUR POOL RECORD",
            detail = "Results, standings and history saved in one place."
        ),
        Benefit(
            title = "FREE TO JOIN",
            detail = "No card needed. Just an email and a password."
        )
    )

    // -- Password guidance ---------------------------------------------------------------

    data class PasswordCheck(val label: String, val met: Boolean)

    /** Checklist of password requirements and whether [password] meets each one. */
    fun passwordChecks(password: String): List<PasswordCheck> = listOf(
        PasswordCheck("AT LEAST 8 CHARACTERS", password.length >= 8),
        PasswordCheck("A LETTER", password.any { it.isLetter() }),
        PasswordCheck("A NUMBER", password.any { it.isDigit() })
    )

    /**
     * Readiness follows the cloud validator's null result, not the checklist above.
     */
    fun passwordReady(password: String): Boolean =
        BilliardHutchCloudContract.validatePassword(password) == null

    // -- Profile preview -----------------------------------------------------------------

    /** First and last name, each trimmed with inner whitespace collapsed, blank parts dropped. */
    fun namePreview(firstName: String, lastName: String): String =
        listOf(firstName, lastName)
            .map { it.trim().replace(Regex("\\s+"), " ") }
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    // -- Identity badges -----------------------------------------------------------------

    enum class BadgeState { EARNED, PENDING }

    data class Badge(val title: String, val state: BadgeState, val detail: String)

    /**
     * The identity badges a player is moving toward.
     *
     * Email confirmed and Player ID follow [session]. The "verified player" badge is always
     * shown as pending here.
     */
    fun identityBadges(session: CloudAccountSession?): List<Badge> {
        return listOf(
            if (session != null && session.emailVerified) {
                Badge("EMAIL CONFIRMED", BadgeState.EARNED, session.email)
            } else {
                Badge(
                    "EMAIL NOT CONFIRMED",
                    BadgeState.PENDING,
                    "Open the email from BilliardHutch and tap the link."
                )
            },
            if (session?.playerId.isNullOrBlank()) {
                Badge(
                    "PLAYER ID",
                    BadgeState.PENDING,
                    "Issued when your profile is saved."
                )
            } else {
                Badge(
                    "PLAYER ID ISSUED",
                    BadgeState.EARNED,
                    "Permanent. It never changes."
                )
            },
            Badge(
                "VERIFIED PLAYER",
                BadgeState.PENDING,
                "Added by BilliardHutch once your identity is confirmed."
            )
        )
    }
}
