// Stand-in for RootEncoder's StreamBaseClient (not served here): no network; keeps the client settings and schedules reconnect attempts on the stand-in GenericStream.
package com.pedro.library.util.streamclient

import android.os.Handler
import android.os.Looper
import com.pedro.library.generic.GenericStream
import kotlin.concurrent.thread

class StreamBaseClient internal constructor(private val stream: GenericStream) {
    @Volatile
    private var reTries = 0

    @Volatile
    private var cacheSize = DEFAULT_CACHE_SIZE

    @Volatile
    private var onlyVideo = false

    fun setReTries(reTries: Int) {
        require(reTries >= 0) { "Retries must not be negative: $reTries" }
        this.reTries = reTries
    }

    /**
     * Uses one retry, if any are left and the stream is still on, and reconnects after [delay]
     * milliseconds (to [backupUrl] if given, else to the last endpoint). The reconnect runs on the
     * main looper when there is one, else on a background thread. Returns false when no retry was
     * scheduled. [reason] is the failure being retried; it does not change what happens here.
     */
    fun reTry(delay: Long, reason: String, backupUrl: String? = null): Boolean {
        require(delay >= 0) { "Retry delay must not be negative: $delay" }
        val attempt = synchronized(this) {
            if (reTries <= 0 || !stream.isStreaming) return false
            reTries -= 1
            stream.reconnectAttempt(backupUrl)
        }
        val mainLooper = Looper.getMainLooper()
        if (mainLooper != null) {
            Handler(mainLooper).postDelayed(attempt, delay)
        } else {
            thread(isDaemon = true, name = "StreamBaseClient-retry") {
                Thread.sleep(delay)
                attempt.run()
            }
        }
        return true
    }

    fun resizeCache(newSize: Int) {
        require(newSize > 0) { "Cache size must be positive: $newSize" }
        // The size is only stored. RootEncoder resizes the client's send queue with it.
        cacheSize = newSize
    }

    fun setOnlyVideo(onlyVideo: Boolean) {
        // The flag is only stored. RootEncoder streams without audio when it is set.
        this.onlyVideo = onlyVideo
    }

    private companion object {
        const val DEFAULT_CACHE_SIZE = 200
    }
}
