package com.example.data.network

import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Shared OkHttp client so network calls reuse TCP/TLS connections instead of
 * tearing them down and re-doing the handshake for every request.
 * Every network call should use this one instance instead of building its own.
 */
object AppHttpClient {

    /**
     * System property holding a base URL (such as `http://127.0.0.1:8089`) that takes the requests
     * for the map tile and reverse-geocoding hosts; unset, they go to those hosts.
     */
    const val MAP_SERVICES_URL_PROPERTY = "mapservices.url"
    private val mapHosts = setOf("server.arcgisonline.com", "tile.openstreetmap.org", "nominatim.openstreetmap.org")

    /** System property holding a base URL that takes the requests for the Gemini host; unset, they go to that host. */
    const val GEMINI_URL_PROPERTY = "gemini.url"
    private const val GEMINI_HOST = "generativelanguage.googleapis.com"

    /**
     * Built on first access; the default lazy mode is synchronized, so concurrent first callers
     * still get one client and one connection pool.
     */
    val shared: OkHttpClient by lazy {
        // The pool keeps at most 4 idle connections and drops each one after 2 idle minutes.
        OkHttpClient.Builder()
            // Keep a few idle connections warm so subsequent requests skip the
            // handshake entirely.
            .connectionPool(ConnectionPool(4, 2, TimeUnit.MINUTES))
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor { chain ->
                val request = chain.request()
                val base = when (request.url.host) {
                    in mapHosts -> System.getProperty(MAP_SERVICES_URL_PROPERTY)
                    GEMINI_HOST -> System.getProperty(GEMINI_URL_PROPERTY)
                    else -> null
                }?.toHttpUrlOrNull()
                if (base == null) chain.proceed(request)
                else chain.proceed(request.newBuilder()
                    .url(request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build())
                    .build())
            }
            .build()
    }

    /**
     * Returns a client derived from [shared] with custom timeouts while still
     * reusing the connection pool.
     */
    fun withTimeouts(connectTimeoutMs: Long, readTimeoutMs: Long, writeTimeoutMs: Long = readTimeoutMs): OkHttpClient =
        shared.newBuilder()
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS)
            .build()
}
