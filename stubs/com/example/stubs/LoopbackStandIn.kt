/*
 * Stand-in plumbing shared by the outside servers' stand-ins (map services, Gemini): a small HTTP
 * server on this machine (127.0.0.1, the JDK's com.sun.net.httpserver) whose base URL is put in the
 * system property that `AppHttpClient` reads to send the outside host's requests here.
 */
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** One stand-in server of the process, answering through [answer]; [start] and [stop] may be called again. */
abstract class LoopbackStandIn(private val portProperty: String, private val urlProperty: String) {
    private var server: HttpServer? = null

    /**
     * Starts the server on [port] (0, or the [portProperty] property if set: any free port), points
     * the hosts it stands in for at it ([urlProperty]) and returns its base URL.
     */
    @Synchronized
    fun start(port: Int = Integer.getInteger(portProperty, 0)): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).also {
            it.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
            it.start()
            server = it
        }
        val url = "http://127.0.0.1:${running.address.port}"
        System.setProperty(urlProperty, url)
        return url
    }

    /** Stops the server. The setting stays, so the requests fail on this machine and the app's fallbacks apply. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    protected abstract fun answer(exchange: HttpExchange)
}
