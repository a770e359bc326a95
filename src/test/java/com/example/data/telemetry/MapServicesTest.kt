package com.example.data.telemetry

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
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
import java.time.Duration

/** The map thumbnail and the address of a fix, from the map services (the stand-in) and without them. */
@RunWith(RobolectricTestRunner::class)
class MapServicesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun startMaps() { MapServicesStandIn.start() }
    @After fun stopMaps() = MapServicesStandIn.stop()

    @Test
    fun captureThumbnailIsStitchedFromTilesAndKeptWhenTheServersFail() = runBlocking {
        val thumb = MapTileFetcher.getFastThumbnailForCapture(12.9716, 77.5946, timeoutMs = 5_000)!!
        assertEquals(256, thumb.width)
        assertEquals(256, thumb.height)
        MapServicesStandIn.stop()
        assertNull(MapTileFetcher.getSatelliteThumbnail(48.8566, 2.3522))
        assertSame(thumb, MapTileFetcher.getFastThumbnailForCapture(48.8566, 2.3522))
    }

    @Test
    fun fixGetsTheNominatimAddressAndKeepsItWhenNominatimFails() {
        val jobs = SupervisorJob()
        val gps = GpsLocationManager(app, CoroutineScope(jobs))
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        gps.startTracking()
        // The fused client fails without Play services, and the platform providers take over.
        fun fix(lat: Double, lon: Double) {
            repeat(200) {
                if (gps.telemetryFlow.value.latitude != lat) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                        latitude = lat; longitude = lon; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    })
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(10)
                }
            }
            runBlocking { jobs.children.toList().joinAll() }
        }
        fix(12.9716, 77.5946)
        val first = gps.telemetryFlow.value
        assertEquals("ZZ", first.countryCode)
        assertTrue(first.city.isNotBlank() && first.formattedAddressLine.startsWith(first.streetAddress))

        MapServicesStandIn.stop()
        fix(12.9816, 77.5946)
        val moved = gps.telemetryFlow.value
        assertEquals(12.9816, moved.latitude, 0.0)
        assertEquals(first.formattedAddressLine, moved.formattedAddressLine)
    }
}
