// Stand-in for the app's web back end (its hosts are not served here): the analytics-summary endpoint of the local replacement server.
package com.talnetor.localbackend

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpExchange
import com.talnetor.BilliardHutchAnalyticsContract
import com.talnetor.HutchLabAnalyticsSummaryContract
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Hutch Lab's admin summary: counts the events the analytics stand-in recorded within the last 7
 * or 30 days. Only analytics admins get an answer: the signed-in users whose e-mail is listed in
 * the system property `talnetor.analytics.admins` (comma list). `?probe=1` only checks access.
 */
internal object AnalyticsSummaryService {
    const val ADMINS_PROPERTY = "talnetor.analytics.admins"

    private val countedEvents = linkedMapOf(
        "appSessions" to BilliardHutchAnalyticsContract.APP_SESSION,
        "schedulePreviews" to BilliardHutchAnalyticsContract.SCHEDULE_PREVIEW,
        "scheduleWeeksSaved" to BilliardHutchAnalyticsContract.SCHEDULE_WEEK_SAVED,
        "fixturesScheduled" to BilliardHutchAnalyticsContract.FIXTURE_SCHEDULED,
        "myMatchesPublished" to BilliardHutchAnalyticsContract.MY_MATCH_PUBLISHED,
        "teamPairingsAdded" to BilliardHutchAnalyticsContract.TEAM_PAIRING_ADDED,
        "teamLineupsLocked" to BilliardHutchAnalyticsContract.TEAM_LINEUP_LOCKED,
        "liveSessionsCreated" to BilliardHutchAnalyticsContract.LIVE_SESSION_CREATED,
        "liveSessionsEnded" to BilliardHutchAnalyticsContract.LIVE_SESSION_ENDED,
        "resultsFinalized" to BilliardHutchAnalyticsContract.RESULT_FINALIZED,
    )

    fun summary(exchange: HttpExchange) {
        if (!BackendReplies.requireMethod(exchange, "GET")) return
        val uid = BackendReplies.bearerUid(exchange)
            ?: return BackendReplies.error(exchange, 401, "SIGN IN TO VIEW HUTCH LAB ANALYTICS")
        // The token names the uid; its e-mail is that of the signed-in user it was issued to.
        val email = FirebaseAuth.getInstance().currentUser?.takeIf { it.uid == uid }?.email
            ?.trim()?.lowercase(Locale.ROOT)
        val admins = System.getProperty(ADMINS_PROPERTY).orEmpty()
            .split(',')
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
        if (email == null || email !in admins) {
            return BackendReplies.error(exchange, 403, "HUTCH LAB ANALYTICS IS FOR ANALYTICS ADMINS ONLY")
        }
        val query = BackendReplies.query(exchange)
        if (query["probe"] == "1") {
            return BackendReplies.json(exchange, 200, JSONObject().put("access", true))
        }
        val windowDays = query["window"]?.toIntOrNull() ?: 0
        if (!HutchLabAnalyticsSummaryContract.validWindow(windowDays)) {
            return BackendReplies.error(exchange, 400, "ANALYTICS WINDOW MUST BE 7 OR 30 DAYS")
        }
        val now = System.currentTimeMillis()
        val since = now - TimeUnit.DAYS.toMillis(windowDays.toLong())
        val events = FirebaseAnalytics.recordedEvents().filter { it.timeMillis in since..now }
        val counts = JSONObject()
        countedEvents.forEach { (key, eventName) -> counts.put(key, events.count { it.name == eventName }) }
        val created = counts.getInt("liveSessionsCreated")
        val completion: Any = if (created == 0) {
            JSONObject.NULL
        } else {
            counts.getInt("liveSessionsEnded") * 100.0 / created
        }
        BackendReplies.json(
            exchange,
            200,
            JSONObject().put(
                "summary",
                JSONObject()
                    .put("windowDays", windowDays)
                    .put("generatedAt", Instant.ofEpochMilli(now).toString())
                    .put("counts", counts)
                    .put("broadcastCompletionPercent", completion),
            ),
        )
    }
}
