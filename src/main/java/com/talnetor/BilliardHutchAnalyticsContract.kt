/*
 * Defines the approved analytics event names, the parameter keys each may carry and a set of
 * banned identifying keys, and validates an event against them. BilliardHutchAnalytics.log calls
 * validate before every send.
 */
package com.talnetor

object BilliardHutchAnalyticsContract {
    const val APP_SESSION = "bhl_app_session"
    const val SCHEDULE_PREVIEW = "bhl_schedule_preview"
    const val SCHEDULE_WEEK_SAVED = "bhl_schedule_week_saved"
    const val FIXTURE_SCHEDULED = "bhl_fixture_scheduled"
    const val MY_MATCH_PUBLISHED = "bhl_my_match_published"
    const val TEAM_PAIRING_ADDED = "bhl_team_pairing_added"
    const val TEAM_LINEUP_LOCKED = "bhl_team_lineup_locked"
    const val LIVE_SESSION_CREATED = "bhl_live_session_created"
    const val LIVE_SESSION_ENDED = "bhl_live_session_ended"
    const val RESULT_FINALIZED = "bhl_result_finalized"

    const val PARTICIPANT_TYPE = "participant_type"
    const val PARTICIPANT_COUNT = "participant_count"
    const val WEEK_COUNT = "week_count"
    const val FIXTURE_COUNT = "fixture_count"
    const val TABLE_COUNT = "table_count"
    const val CHILD_MATCH_COUNT = "child_match_count"
    const val MATCH_SOURCE = "match_source"
    const val LINKED_MATCH = "linked_match"
    const val TEST_MODE = "test_mode"
    const val RESULT_SCOPE = "result_scope"

    /**
     * Maps each approved event to the only keys it may carry. An event may send a subset of them,
     * even none, because validate only checks that the given keys fall within this set.
     */
    val eventSchemas: Map<String, Set<String>> = linkedMapOf(
        APP_SESSION to emptySet(),
        SCHEDULE_PREVIEW to setOf(
            PARTICIPANT_TYPE,
            PARTICIPANT_COUNT,
            WEEK_COUNT,
            FIXTURE_COUNT,
        ),
        SCHEDULE_WEEK_SAVED to setOf(PARTICIPANT_TYPE, FIXTURE_COUNT),
        FIXTURE_SCHEDULED to setOf(TABLE_COUNT),
        MY_MATCH_PUBLISHED to setOf(PARTICIPANT_TYPE),
        TEAM_PAIRING_ADDED to emptySet(),
        TEAM_LINEUP_LOCKED to setOf(CHILD_MATCH_COUNT),
        LIVE_SESSION_CREATED to setOf(MATCH_SOURCE, LINKED_MATCH, TEST_MODE),
        LIVE_SESSION_ENDED to setOf(MATCH_SOURCE, LINKED_MATCH, TEST_MODE),
        RESULT_FINALIZED to setOf(PARTICIPANT_TYPE, RESULT_SCOPE),
    )

    /**
     * These keys are rejected for every event, whatever eventSchemas lists, because this check
     * runs before the schema check.
     */
    val forbiddenParameterNames: Set<String> = setOf(
        "uid", "email", "player_id", "player_name", "team_id", "team_name",
        "match_id", "source_id", "fixture_id", "league_id", "season_id",
        "division_id", "stream_id", "session_id", "stream_key", "playback_id",
        "watch_url", "title", "venue", "table_name", "location",
    )

    /**
     * Returns null when the event passes, otherwise the message of the first failing check. The
     * checks run in this order: known event, name format, key format, banned keys, schema.
     */
    fun validate(eventName: String, parameterNames: Set<String>): String? {
        val allowed = eventSchemas[eventName] ?: return "UNKNOWN ANALYTICS EVENT"
        if (!eventName.length.let { it in 1..40 } ||
            !eventName.matches(Regex("^[a-z][a-z0-9_]*$"))
        ) return "INVALID ANALYTICS EVENT NAME"
        // Each key needs 1 to 40 characters, a lowercase first letter and only lowercase letters,
        // digits or underscores, so team-id fails on the hyphen.
        if (parameterNames.any {
                it.length !in 1..40 || !it.matches(Regex("^[a-z][a-z0-9_]*$"))
            }
        ) return "INVALID ANALYTICS PARAMETER NAME"
        if (parameterNames.any { it in forbiddenParameterNames }) {
            return "SENSITIVE ANALYTICS PARAMETER IS FORBIDDEN"
        }
        // For example, bhl_schedule_week_saved sent with participant_type and week_count fails
        // here, because week_count is not in its set.
        if (!allowed.containsAll(parameterNames)) {
            return "ANALYTICS EVENT HAS AN UNAPPROVED PARAMETER"
        }
        return null
    }
}
