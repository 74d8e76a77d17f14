// Stand-in for the app's web back end (its hosts are not served here): request and reply helpers of the local replacement server.
package com.talnetor.localbackend

import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import org.json.JSONObject

/** Reading requests and writing JSON replies for the endpoint services. */
internal object BackendReplies {
    fun json(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The error shape every client reads: {"error": message} plus "code" where one is given. */
    fun error(exchange: HttpExchange, status: Int, message: String, code: String? = null) {
        val body = JSONObject().put("error", message)
        if (code != null) body.put("code", code)
        json(exchange, status, body)
    }

    /** False (after answering 405) when the request does not use the endpoint's method. */
    fun requireMethod(exchange: HttpExchange, method: String): Boolean {
        if (exchange.requestMethod.equals(method, ignoreCase = true)) return true
        exchange.responseHeaders.set("Allow", method)
        error(exchange, 405, "Use $method for ${exchange.requestURI.path}.", "method_not_allowed")
        return false
    }

    /** The uid whose ID token the Bearer header carries, or null. */
    fun bearerUid(exchange: HttpExchange): String? {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        if (!header.startsWith("Bearer ")) return null
        return FirebaseAuth.uidForIdToken(header.removePrefix("Bearer ").trim())
    }

    /** The request body as JSON; a blank or malformed body reads as an empty object. */
    fun body(exchange: HttpExchange): JSONObject {
        val text = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        return runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrDefault(JSONObject())
    }

    fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty()
            .split('&')
            .filter { it.isNotBlank() }
            .associate { pair ->
                val name = pair.substringBefore('=')
                val value = pair.substringAfter('=', "")
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
}
