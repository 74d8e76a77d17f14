/*
 * Sends a fixed set of app usage events to Firebase Analytics. Each public method clamps its
 * counts, maps free text onto a few fixed labels and passes the result to log. log checks the
 * event name and keys against BilliardHutchAnalyticsContract, then packs the values into a Bundle.
 * initialize must run first, and until then every event is silently dropped. The analytics
 * instance is shared through a volatile field, and the once-per-process session flag through an
 * AtomicBoolean.
 */
package com.talnetor

import android.content.Context
import android.os.Bundle
import com.talnetor.BilliardHutchAnalyticsContract.APP_SESSION
import com.talnetor.BilliardHutchAnalyticsContract.CHILD_MATCH_COUNT
import com.talnetor.BilliardHutchAnalyticsContract.FIXTURE_COUNT
import com.talnetor.BilliardHutchAnalyticsContract.FIXTURE_SCHEDULED
import com.talnetor.BilliardHutchAnalyticsContract.LINKED_MATCH
import com.talnetor.BilliardHutchAnalyticsContract.LIVE_SESSION_CREATED
import com.talnetor.BilliardHutchAnalyticsContract.LIVE_SESSION_ENDED
import com.talnetor.BilliardHutchAnalyticsContract.MATCH_SOURCE
import com.talnetor.BilliardHutchAnalyticsContract.MY_MATCH_PUBLISHED
import com.talnetor.BilliardHutchAnalyticsContract.PARTICIPANT_COUNT
import com.talnetor.BilliardHutchAnalyticsContract.PARTICIPANT_TYPE
import com.talnetor.BilliardHutchAnalyticsContract.RESULT_FINALIZED
import com.talnetor.BilliardHutchAnalyticsContract.RESULT_SCOPE
import com.talnetor.BilliardHutchAnalyticsContract.SCHEDULE_PREVIEW
import com.talnetor.BilliardHutchAnalyticsContract.SCHEDULE_WEEK_SAVED
import com.talnetor.BilliardHutchAnalyticsContract.TABLE_COUNT
import com.talnetor.BilliardHutchAnalyticsContract.TEAM_LINEUP_LOCKED
import com.talnetor.BilliardHutchAnalyticsContract.TEAM_PAIRING_ADDED
import com.talnetor.BilliardHutchAnalyticsContract.TEST_MODE
import com.talnetor.BilliardHutchAnalyticsContract.WEEK_COUNT
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.atomic.AtomicBoolean

object BilliardHutchAnalytics {
    /**
     * Null until initialize runs; volatile so that a call on another thread sees the instance once
     * it is set.
     */
    @Volatile private var analytics: FirebaseAnalytics? = null
    private val appSessionLogged = AtomicBoolean(false)

    fun initialize(context: Context) {
        // Taking the application context keeps this singleton from holding a shorter-lived Context
        // such as an Activity.
        analytics = FirebaseAnalytics.getInstance(context.applicationContext)
    }

    fun appSession() {
        // Only the first call in the process logs. The flag is set even when log drops the event
        // because initialize has not run yet, so a later call never retries it.
        if (appSessionLogged.compareAndSet(false, true)) log(APP_SESSION)
    }

    /**
     * Negative counts are reported as 0, so a week count of -2 becomes 0. The participant type is
     * sent as its enum constant name.
     */
    fun schedulePreviewBuilt(
        participantType: CloudLeagueParticipantType,
        participantCount: Int,
        weekCount: Int,
        fixtureCount: Int,
    ) = log(
        SCHEDULE_PREVIEW,
        mapOf(
            PARTICIPANT_TYPE to participantType.name,
            PARTICIPANT_COUNT to participantCount.coerceAtLeast(0),
            WEEK_COUNT to weekCount.coerceAtLeast(0),
            FIXTURE_COUNT to fixtureCount.coerceAtLeast(0),
        ),
    )

    fun scheduleWeekSaved(participantType: CloudLeagueParticipantType, fixtureCount: Int) =
        log(
            SCHEDULE_WEEK_SAVED,
            mapOf(
                PARTICIPANT_TYPE to participantType.name,
                FIXTURE_COUNT to fixtureCount.coerceAtLeast(0),
            ),
        )

    fun fixtureScheduled(tableCount: Int) =
        log(FIXTURE_SCHEDULED, mapOf(TABLE_COUNT to tableCount.coerceAtLeast(0)))

    fun myMatchPublished(participantType: CloudLeagueParticipantType) =
        log(MY_MATCH_PUBLISHED, mapOf(PARTICIPANT_TYPE to participantType.name))

    fun teamPairingAdded() = log(TEAM_PAIRING_ADDED)

    fun teamLineupLocked(childMatchCount: Int) =
        log(TEAM_LINEUP_LOCKED, mapOf(CHILD_MATCH_COUNT to childMatchCount.coerceAtLeast(0)))

    fun liveSessionCreated(source: String, linkedMatch: Boolean, testMode: Boolean) =
        liveSessionEvent(LIVE_SESSION_CREATED, source, linkedMatch, testMode)

    fun liveSessionEnded(source: String, linkedMatch: Boolean, testMode: Boolean) =
        liveSessionEvent(LIVE_SESSION_ENDED, source, linkedMatch, testMode)

    fun resultFinalized(participantType: CloudLeagueParticipantType, scope: String) = log(
        RESULT_FINALIZED,
        mapOf(
            PARTICIPANT_TYPE to participantType.name,
            RESULT_SCOPE to scope.safeResultScope(),
        ),
    )

    private fun liveSessionEvent(
        eventName: String,
        source: String,
        linkedMatch: Boolean,
        testMode: Boolean,
    ) = log(
        eventName,
        mapOf(
            MATCH_SOURCE to source.safeMatchSource(),
            LINKED_MATCH to linkedMatch,
            TEST_MODE to testMode,
        ),
    )

    /**
     * Trims and upper-cases the source, then reduces it to one of four labels: " league " becomes
     * LEAGUE, a blank string becomes UNLINKED and anything else becomes OTHER.
     */
    private fun String.safeMatchSource(): String = when (trim().uppercase()) {
        "LEAGUE" -> "LEAGUE"
        "TOURNAMENT" -> "TOURNAMENT"
        "" -> "UNLINKED"
        else -> "OTHER"
    }

    /**
     * Works like safeMatchSource, except that a blank scope falls through to OTHER.
     */
    private fun String.safeResultScope(): String = when (trim().uppercase()) {
        "PLAYER_MATCH" -> "PLAYER_MATCH"
        "TEAM_CHILD" -> "TEAM_CHILD"
        "TEAM_NIGHT" -> "TEAM_NIGHT"
        else -> "OTHER"
    }

    /**
     * Drops the event without error if the contract rejects its name or keys, or if initialize has
     * not run.
     */
    private fun log(eventName: String, params: Map<String, Any> = emptyMap()) {
        // validate returns a message on failure and null on success, and the message is discarded
        // here.
        if (BilliardHutchAnalyticsContract.validate(eventName, params.keys) != null) return
        val firebase = analytics ?: return
        val bundle = Bundle()
        // Booleans go out as 1 or 0 longs and Ints widen to Long. Strings are cut to their first
        // 80 characters, and a value of any other type is left out of the bundle.
        params.forEach { (key, value) ->
            when (value) {
                is Boolean -> bundle.putLong(key, if (value) 1L else 0L)
                is Int -> bundle.putLong(key, value.toLong())
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is String -> bundle.putString(key, value.take(80))
            }
        }
        firebase.logEvent(eventName, bundle)
    }
}
