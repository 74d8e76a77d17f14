// Stand-in for the app's web back end (its hosts are not served here): sends the clients' hosts to the local replacement server.
package com.talnetor.localbackend

import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import java.util.Locale

/**
 * Handles http and https. A URL whose host is listed in `talnetor.backend.hosts` opens a plain
 * http connection to 127.0.0.1 at the port in `talnetor.backend.port`, with the same path and
 * query; any other URL opens through the JDK's handler, reached through the given URLs made
 * before this factory was installed.
 */
internal class LocalBackendUrlHandlerFactory(
    private val defaultHttp: URL,
    private val defaultHttps: URL,
) : URLStreamHandlerFactory {
    override fun createURLStreamHandler(protocol: String): URLStreamHandler? = when (protocol.lowercase(Locale.ROOT)) {
        "http" -> HostHandler(defaultHttp, 80)
        "https" -> HostHandler(defaultHttps, 443)
        else -> null
    }

    private inner class HostHandler(
        private val jdkContext: URL,
        private val port: Int,
    ) : URLStreamHandler() {
        override fun getDefaultPort(): Int = port

        override fun openConnection(url: URL): URLConnection = target(url).openConnection()

        override fun openConnection(url: URL, proxy: Proxy): URLConnection =
            target(url).openConnection(proxy)

        private fun target(url: URL): URL {
            val hosts = System.getProperty(LocalBackend.HOSTS_PROPERTY, LocalBackend.DEFAULT_HOSTS)
                .split(',')
                .map { it.trim().lowercase(Locale.ROOT) }
            val backendPort = System.getProperty(LocalBackend.PORT_PROPERTY)
            return if (backendPort != null && url.host.lowercase(Locale.ROOT) in hosts) {
                URL(defaultHttp, "http://127.0.0.1:$backendPort${url.file}")
            } else {
                URL(jdkContext, url.toExternalForm())
            }
        }
    }
}
