/*
 * Picks the front-door step from the cloud account state, the admitted uid, whether streaming is
 * active and an optional uid awaiting identity confirmation. It is a pure function with no shared
 * state, so callers can re-evaluate it on every state change.
 */
package com.talnetor

object BilliardHutchFrontDoorRouting {
    fun step(
        state: CloudAccountState,
        admittedUid: String?,
        streamingActive: Boolean,
        identityConfirmationUid: String? = null
    ): FrontDoorStep = when (state) {
        CloudAccountState.Loading -> {
            if (admittedUid != null) FrontDoorStep.MEMBER else FrontDoorStep.LOADING
        }

        CloudAccountState.SignedOut -> {
            // When signed out, an admitted uid keeps member access only while streaming is active,
            // so stopping the stream falls back to welcome.
            if (admittedUid != null && streamingActive) FrontDoorStep.MEMBER else FrontDoorStep.WELCOME
        }

        is CloudAccountState.SignedIn -> {
            val session = state.session
            when {
                // A session whose uid is already admitted skips every check below. The checks run
                // in order, so an unverified email wins over an incomplete profile.
                session.uid == admittedUid -> FrontDoorStep.MEMBER
                !session.emailVerified -> FrontDoorStep.VERIFY_EMAIL
                !session.profileLoaded -> FrontDoorStep.LOADING
                !session.profileComplete -> FrontDoorStep.PLAYER_PROFILE
                !hasFirstAndLastName(session.displayName) -> FrontDoorStep.PLAYER_PROFILE
                session.uid == identityConfirmationUid -> FrontDoorStep.PLAYER_ID
                else -> FrontDoorStep.MEMBER
            }
        }
    }

    /**
     * True only for two or more whitespace-separated tokens: "Ana Ruiz" gives 2 (true), " Ana "
     * gives 1 (false), and null gives false.
     */
    private fun hasFirstAndLastName(displayName: String?): Boolean =
        displayName
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.filter { token -> token.isNotBlank() }
            ?.size
            ?.let { tokenCount -> tokenCount >= 2 } == true
}
