// Stand-in for the app's web back end (its hosts are not served here): starts the local replacement server and points the clients' hosts at it.
package com.talnetor.localbackend

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors

/**
 * The replacement for the five endpoints the app's HTTP clients call, on 127.0.0.1 with a port the
 * system picks. start() runs the server once (per class loader; Robolectric gives each sandbox its
 * own) and returns its port. It also installs, once per JVM, the URL handler that sends requests
 * for the hosts named in the system property `talnetor.backend.hosts` (comma list; by default the
 * four hosts the clients name) to this server; every other URL keeps the JDK's own handlers.
 */
object LocalBackend {
    const val HOSTS_PROPERTY = "talnetor.backend.hosts"
    const val PORT_PROPERTY = "talnetor.backend.port"
    const val DEFAULT_HOSTS =
        "poolhall.example,live-scores.example,analytics-api.example,tournament-results.example"
    private const val INSTALLED_PROPERTY = "talnetor.backend.handlerInstalled"

    private var port = 0

    @Synchronized
    fun start(): Int {
        if (port != 0) return port
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/live-session", LiveSessionService::create)
        server.createContext("/api/live-end", LiveSessionService::end)
        server.createContext("/api/live-now", LiveSessionService::liveNow)
        server.createContext("/api/smart-table", SmartTableService::resolve)
        server.createContext("/api/analytics-summary", AnalyticsSummaryService::summary)
        server.createContext("/api/tournament-result-process", TournamentResultService::process)
        server.createContext("/") { exchange ->
            BackendReplies.error(exchange, 404, "No BilliardHutch endpoint at ${exchange.requestURI.path}.")
        }
        server.executor = Executors.newCachedThreadPool { task ->
            Thread(task, "local-backend").apply { isDaemon = true }
        }
        server.start()
        port = server.address.port
        System.setProperty(PORT_PROPERTY, port.toString())
        installHostHandler()
        return port
    }

    /** URL's handler factory can be set once per JVM; a system property remembers that it was. */
    private fun installHostHandler() {
        synchronized(System.getProperties()) {
            if (System.getProperty(INSTALLED_PROPERTY) == "true") return
            // URLs made before the factory keep the JDK's handlers; the factory hands other hosts on to them.
            val factory = LocalBackendUrlHandlerFactory(
                defaultHttp = URL("http://127.0.0.1/"),
                defaultHttps = URL("https://127.0.0.1/"),
            )
            URL.setURLStreamHandlerFactory(factory)
            System.setProperty(INSTALLED_PROPERTY, "true")
        }
    }
}
