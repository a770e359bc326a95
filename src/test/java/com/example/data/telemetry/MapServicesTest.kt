package com.example.data.telemetry

import android.content.Context
import android.content.ContextWrapper
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.example.AppDriver
import com.example.data.network.AppHttpClient
import com.example.stubs.MapServicesStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Locale

/** The map thumbnail and the address of a fix, from the map services (the stand-in) and without them. */
@RunWith(RobolectricTestRunner::class)
class MapServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val jobs = SupervisorJob()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before fun startMaps() { MapServicesStandIn.start() }
    @After fun stopMaps() = MapServicesStandIn.stop()

    /** GPS tracking through [context], its lookups in [jobs], with the GPS provider on. */
    private fun tracking(context: Context = app) = GpsLocationManager(context, CoroutineScope(jobs)).also {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        it.startTracking()
    }

    /** Sends the platform's GPS fix at [lat], [lon] until [gps] shows it. */
    private fun fix(gps: GpsLocationManager, lat: Double, lon: Double) = repeat(200) {
        if (gps.telemetryFlow.value.latitude != lat) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun lookupsDone() = runBlocking { jobs.children.toList().joinAll() }

    /** A server on this machine that takes connections and answers none until told. */
    private fun silentServer() = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also {
        it.soTimeout = 10_000
        System.setProperty(AppHttpClient.MAP_SERVICES_URL_PROPERTY, "http://127.0.0.1:${it.localPort}")
    }

    @Test
    fun captureThumbnailIsStitchedFromTilesForItsOwnPositionWithinItsTimeLimit() = runBlocking {
        val thumb = MapTileFetcher.getFastThumbnailForCapture(12.9716, 77.5946, timeoutMs = 5_000)!!
        assertEquals(256, thumb.width)
        assertEquals(256, thumb.height)
        MapServicesStandIn.stop()
        assertNull(MapTileFetcher.getSatelliteThumbnail(48.8566, 2.3522))
        assertSame(thumb, MapTileFetcher.getFastThumbnailForCapture(12.9716, 77.5946))
        // Another position gets none, not the one kept for the first.
        assertNull(MapTileFetcher.getCachedThumbnail(48.8566, 2.3522))
        assertNull(MapTileFetcher.getFastThumbnailForCapture(48.8566, 2.3522))
        // Servers that never answer hold a capture for its 120 ms, not the tile servers' 2.5 s timeouts.
        silentServer().use {
            val started = System.nanoTime()
            assertNull(MapTileFetcher.getFastThumbnailForCapture(48.8566, 2.3522))
            assertTrue(System.nanoTime() - started < 1_000_000_000)
        }
    }

    @Test
    fun fixGetsTheNominatimAddressAndKeepsItWhenNominatimFails() {
        val gps = tracking()
        // The fused client fails without Play services, and the platform providers take over.
        fix(gps, 12.9716, 77.5946)
        lookupsDone()
        val first = gps.telemetryFlow.value
        assertEquals("ZZ", first.countryCode)
        assertTrue(first.city.isNotBlank() && first.formattedAddressLine.startsWith(first.streetAddress))

        MapServicesStandIn.stop()
        fix(gps, 12.9816, 77.5946)
        lookupsDone()
        val moved = gps.telemetryFlow.value
        assertEquals(12.9816, moved.latitude, 0.0)
        assertEquals(first.formattedAddressLine, moved.formattedAddressLine)
    }

    @Test
    fun withoutAFusedClientTheFixesComeFromThePlatform() {
        // The fused client can't be built from a context without an application context.
        val gps = tracking(object : ContextWrapper(app) { override fun getApplicationContext(): Context? = null })
        fix(gps, 12.9716, 77.5946)
        lookupsDone()
        assertEquals(12.9716, gps.telemetryFlow.value.latitude, 0.0)
    }

    @Test
    fun aLookupReplacedByANewerOneWritesNoAddress() {
        val gps = tracking()
        silentServer().use { server ->
            fix(gps, 12.9716, 77.5946)
            server.accept().use { late ->
                // The stamp's language changes while the fix's lookup waits: a new lookup, answered at once.
                MapServicesStandIn.start()
                gps.setGeocodeLocale(Locale.FRENCH)
                AppDriver.waitUntil { gps.telemetryFlow.value.countryCode == "ZZ" }
                // Then the first lookup's answer comes.
                val request = late.getInputStream().bufferedReader()
                while (!request.readLine().isNullOrEmpty()) Unit
                late.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n{\"address\":{\"road\":\"Old Road\"}}".toByteArray())
            }
            lookupsDone()
        }
        assertTrue(gps.telemetryFlow.value.streetAddress, "Meridian Road" in gps.telemetryFlow.value.streetAddress)
    }
}
