// Stand-in for the app's web back end (its hosts are not served here): the live-session, live-end and live-now endpoints of the local replacement server.
package com.talnetor.localbackend

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpExchange
import com.talnetor.BilliardHutchMatchIdentity
import com.talnetor.BilliardHutchMatchSource
import com.talnetor.CloudTournamentContract
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live sessions kept in memory. Each gets its own session id, stream id, playback id and stream
 * key, with an RTMP ingest server on this machine. A session shows in live-now until its owner
 * ends it, or until the owner's account is gone. Sessions linked to a tournament match carry that
 * match's score and state, read from Firestore when live-now is asked.
 */
internal object LiveSessionService {
    private const val INGEST_SERVER = "rtmp://127.0.0.1:1935/live"
    private const val WATCH_BASE = "https://cuehall.example/watch/"
    private const val PURPOSE = "billiards_match"
    private const val POLICY_VERSION = "live-billiards-only-v1"
    private const val MAX_PAGE_SIZE = 100
    private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    private class Session(
        val ownerUid: String,
        val ownerToken: String,
        val sessionId: String,
        val streamId: String,
        val playbackId: String,
        val streamKey: String,
        val request: JSONObject,
        val createdAt: Long,
    ) {
        var endedAt: Long? = null
        val title: String
            get() {
                val one = request.optString("playerOne").trim()
                val two = request.optString("playerTwo").trim()
                return if (one.isNotBlank() && two.isNotBlank()) "$one vs $two" else "BilliardHutch Live Match"
            }
    }

    private val random = SecureRandom()
    private val sessions = mutableListOf<Session>()

    fun create(exchange: HttpExchange) {
        if (!BackendReplies.requireMethod(exchange, "POST")) return
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val uid = BackendReplies.bearerUid(exchange)
            ?: return BackendReplies.error(exchange, 401, "Sign in to BilliardHutch before starting a direct stream.", "unauthenticated")
        val request = BackendReplies.body(exchange)
        if (request.optString("purpose") != PURPOSE || request.optString("policyVersion") != POLICY_VERSION) {
            return BackendReplies.error(exchange, 400, "BilliardHutch Live accepts billiards matches under the current live policy only.", "policy_required")
        }
        val session = Session(
            ownerUid = uid,
            ownerToken = token,
            sessionId = "LS-" + randomId(20),
            streamId = "ST-" + randomId(20),
            playbackId = randomId(32),
            streamKey = randomId(40),
            request = request,
            createdAt = System.currentTimeMillis(),
        )
        synchronized(sessions) { sessions += session }
        BackendReplies.json(
            exchange,
            200,
            JSONObject()
                .put("sessionId", session.sessionId)
                .put("streamId", session.streamId)
                .put("ingestServer", INGEST_SERVER)
                .put("streamKey", session.streamKey)
                .put("playbackId", session.playbackId)
                .put("title", session.title)
                .put("watchUrl", WATCH_BASE + session.playbackId)
                .put("testMode", true)
                .put("source", request.optString("source"))
                .put("sourceId", request.optString("sourceId"))
                .put("matchId", request.optString("matchId")),
        )
    }

    fun end(exchange: HttpExchange) {
        if (!BackendReplies.requireMethod(exchange, "POST")) return
        val uid = BackendReplies.bearerUid(exchange)
            ?: return BackendReplies.error(exchange, 401, "Sign in to BilliardHutch to close this live session.", "unauthenticated")
        val request = BackendReplies.body(exchange)
        val streamId = request.optString("streamId")
        val sessionId = request.optString("sessionId")
        val session = synchronized(sessions) { sessions.firstOrNull { it.streamId == streamId } }
            ?: return BackendReplies.error(exchange, 404, "BilliardHutch live session was not found.", "not_found")
        if (session.ownerUid != uid) {
            return BackendReplies.error(exchange, 403, "Only the streamer can end this live session.", "permission_denied")
        }
        if (sessionId.isNotBlank() && sessionId != session.sessionId) {
            return BackendReplies.error(exchange, 409, "The session ID does not belong to this stream.", "session_mismatch")
        }
        // Ending twice is answered the same way, so a recovered session can always be closed.
        synchronized(sessions) { if (session.endedAt == null) session.endedAt = System.currentTimeMillis() }
        BackendReplies.json(
            exchange,
            200,
            JSONObject().put("ended", true).put("streamId", session.streamId).put("sessionId", session.sessionId),
        )
    }

    fun liveNow(exchange: HttpExchange) {
        if (!BackendReplies.requireMethod(exchange, "GET")) return
        val query = BackendReplies.query(exchange)
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, MAX_PAGE_SIZE) ?: 12
        val live = synchronized(sessions) {
            sessions.filter { it.endedAt == null && FirebaseAuth.uidForIdToken(it.ownerToken) == it.ownerUid }
        }.sortedByDescending { it.createdAt }
        val from = ((page - 1) * limit).coerceAtMost(live.size)
        val shown = live.subList(from, (from + limit).coerceAtMost(live.size))
        val streams = JSONArray()
        shown.forEach { streams.put(streamJson(it)) }
        BackendReplies.json(
            exchange,
            200,
            JSONObject()
                .put("configured", true)
                .put("generatedAt", System.currentTimeMillis())
                .put("page", page)
                .put("limit", limit)
                .put("hasMore", from + limit < live.size)
                .put("streams", streams),
        )
    }

    private fun streamJson(session: Session): JSONObject {
        val request = session.request
        val source = request.optString("source")
        val sourceId = request.optString("sourceId")
        val matchId = request.optString("matchId")
        val json = JSONObject()
            .put("streamId", session.streamId)
            .put("playbackId", session.playbackId)
            .put("sessionId", session.sessionId)
            .put("title", session.title)
            .put("playerOne", request.optString("playerOne"))
            .put("playerTwo", request.optString("playerTwo"))
            .put("game", request.optString("game"))
            .put("countryCode", request.optString("countryCode"))
            .put("race", request.optString("race"))
            .put("table", request.optString("table"))
            .put("kind", request.optString("kind"))
            .put("source", source)
            .put("sourceId", sourceId)
            .put("matchId", matchId)
            .put("status", "active")
            .put("createdAt", session.createdAt)
            .put("testMode", true)
            .put("watchUrl", WATCH_BASE + session.playbackId)
        val identity = BilliardHutchMatchIdentity.fromWire(source, sourceId, matchId) ?: return json
        json.put("matchKey", identity.canonicalKey)
        if (identity.source != BilliardHutchMatchSource.TOURNAMENT) return json
        // A linked tournament match is official: its score and state come from the bracket.
        val tournamentRef = FirebaseFirestore.getInstance().collection("tournaments").document(sourceId.trim())
        val tournament = tournamentRef.get().result
        val match = tournamentRef.collection("matches")
            .document(CloudTournamentContract.safeDocumentId(matchId))
            .get().result
        if (tournament == null || !tournament.exists() || match == null || !match.exists()) return json
        val status = match.getString("status").orEmpty()
        return json
            .put("official", true)
            .put("officialLabel", tournament.getString("name").orEmpty())
            .put("scoreOne", match.getLong("playerOneScore") ?: 0L)
            .put("scoreTwo", match.getLong("playerTwoScore") ?: 0L)
            .put("matchState", if (status == "COMPLETE") "FINAL" else status)
    }

    private fun randomId(length: Int): String = buildString(length) {
        repeat(length) { append(ID_CHARS[random.nextInt(ID_CHARS.length)]) }
    }
}
