/*
 * Applies the Hutchball rules. initialState gives the breaker the first turn, and validateState
 * and validateShot return an error message, or null when the input passes. resolveShot calls
 * validateShot first and throws on any message. It then finds the ball that must be hit first,
 * decides whether the shot fouled, and decides whether ball 8 wins the game or is spotted. Each
 * outcome returns a copy of the input state along with flags that describe the shot.
 */
package com.talnetor

object HutchballContract {
    const val MIN_BALL_NUMBER = 1
    const val MAX_BALL_NUMBER = 15
    const val HUTCH_BALL_NUMBER = 8

    fun initialState(config: HutchballConfig = HutchballConfig()): HutchballState = HutchballState(
        config = config,
        turn = config.breakerRole,
    )

    /**
     * Rules are checked in order and only the first failure's message is returned. Ball 8 may be
     * missing from the table only once a winner is set.
     */
    fun validateState(state: HutchballState): String? = when {
        state.remainingBalls.any { it !in MIN_BALL_NUMBER..MAX_BALL_NUMBER } ->
            "HUTCHBALL STATE HAS AN INVALID BALL NUMBER"
        state.winner == null && !state.remainingBalls.contains(HUTCH_BALL_NUMBER) ->
            "HUTCH BALL CANNOT LEAVE THE TABLE BEFORE A WIN"
        state.inning < 1 -> "HUTCHBALL INNING MUST START AT 1"
        else -> null
    }

    /** Required first contact ball for [role]: the lowest ball left for LOW, the highest for HIGH. */
    fun requiredFirstBall(
        state: HutchballState,
        role: HutchballRole = state.turn,
    ): Int {
        require(state.winner == null) { "HUTCHBALL GAME IS ALREADY OVER" }
        require(state.remainingBalls.isNotEmpty()) { "HUTCHBALL TABLE CANNOT BE EMPTY" }
        return when (role) {
            // With balls {3, 8, 12} left, LOW must hit 3 first and HIGH must hit 12.
            HutchballRole.LOW -> state.remainingBalls.minOrNull()
            HutchballRole.HIGH -> state.remainingBalls.maxOrNull()
        } ?: error("HUTCHBALL TABLE CANNOT BE EMPTY")
    }

    fun validateShot(state: HutchballState, shot: HutchballShot): String? = when {
        // validateState runs a second time here to return the message it found.
        validateState(state) != null -> validateState(state)
        state.winner != null -> "HUTCHBALL GAME IS ALREADY OVER"
        shot.firstContactBall != null && !state.remainingBalls.contains(shot.firstContactBall) ->
            "FIRST CONTACT BALL IS NOT ON THE TABLE"
        shot.pocketedBalls.any { it !in state.remainingBalls } -> "POCKETED BALL IS NOT ON THE TABLE"
        // Only a scratch may leave out a first contact ball.
        !shot.scratch && shot.firstContactBall == null ->
            "FIRST CONTACT BALL IS REQUIRED"
        else -> null
    }

    fun resolveShot(
        state: HutchballState,
        shot: HutchballShot,
    ): HutchballShotResolution {
        validateShot(state, shot)?.let(::error)

        val shooter = state.turn
        val required = requiredFirstBall(state, shooter)
        // A null first contact, which is allowed only with a scratch, never equals required, so
        // that shot is also a wrong first ball.
        val wrongFirstBall = shot.firstContactBall != required
        val foul = shot.scratch || wrongFirstBall

        val foulReason = when {
            shot.scratch && wrongFirstBall -> "SCRATCH AND WRONG FIRST BALL"
            shot.scratch -> "SCRATCH"
            wrongFirstBall -> "WRONG FIRST BALL"
            else -> null
        }

        val hutchBallPocketed = shot.pocketedBalls.contains(HUTCH_BALL_NUMBER)
        val legalHutchBallWin = hutchBallPocketed && !foul
        // On a foul, a pocketed ball 8 is kept out of the removal set and stays in remainingBalls,
        // which preserves validateState's rule that 8 stays on the table until a win.
        val hutchBallSpotted = hutchBallPocketed && foul

        val pocketedInPlay = if (hutchBallSpotted) {
            shot.pocketedBalls - HUTCH_BALL_NUMBER
        } else {
            shot.pocketedBalls
        }
        // Example: with {2, 5, 8} left, LOW hits 2 and pockets 5 and 8 with no scratch, which is a
        // legal win that leaves {2}. If LOW had hit 5 first, the foul spots ball 8 and leaves {2,
        // 8}.
        val nextRemaining = state.remainingBalls - pocketedInPlay

        // Branch order matters: a legal pocket of ball 8 wins before the pocketed-balls check, and
        // a foul outranks any pocketed balls.
        return when {
            legalHutchBallWin -> HutchballShotResolution(
                state = state.copy(
                    remainingBalls = nextRemaining,
                    ballInHandFor = null,
                    winner = shooter,
                ),
                requiredFirstBall = required,
                foul = false,
                shooterContinues = false,
                hutchBallSpotted = false,
                wonGame = true,
            )

            // Only a foul sets ballInHandFor, to the incoming player; every other outcome clears it.
            foul -> {
                val incoming = shooter.opponent()
                HutchballShotResolution(
                    state = state.copy(
                        remainingBalls = nextRemaining,
                        turn = incoming,
                        ballInHandFor = incoming,
                        inning = state.inning + 1,
                    ),
                    requiredFirstBall = required,
                    foul = true,
                    foulReason = foulReason,
                    shooterContinues = false,
                    hutchBallSpotted = hutchBallSpotted,
                    wonGame = false,
                )
            }

            // A clean shot that pockets any ball keeps the same shooter and inning.
            shot.pocketedBalls.isNotEmpty() -> HutchballShotResolution(
                state = state.copy(remainingBalls = nextRemaining, ballInHandFor = null),
                requiredFirstBall = required,
                foul = false,
                shooterContinues = true,
                hutchBallSpotted = false,
                wonGame = false,
            )

            else -> {
                // A clean shot that pockets nothing passes the turn without ball in hand and moves
                // to the next inning.
                val incoming = shooter.opponent()
                HutchballShotResolution(
                    state = state.copy(
                        remainingBalls = nextRemaining,
                        turn = incoming,
                        ballInHandFor = null,
                        inning = state.inning + 1,
                    ),
                    requiredFirstBall = required,
                    foul = false,
                    shooterContinues = false,
                    hutchBallSpotted = false,
                    wonGame = false,
                )
            }
        }
    }
}
