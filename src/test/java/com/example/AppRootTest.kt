package com.example

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.example.data.db.AppDatabase
import com.example.data.db.InspectionEntity
import com.example.data.model.AppThemeMode
import com.example.data.model.PhotoQualityOption
import com.example.standin.ShadowCredentialManagerService
import com.example.ui.viewmodel.InspectionViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import java.time.Duration
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The app's root and view-model core: the splash, saved settings, sensors with the lifecycle, the
 * compass and level from the phone's sensors, the inspection list.
 */
@RunWith(RobolectricTestRunner::class)
class AppRootTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun drain() {
        Firebase.auth.signOut()
        AppDriver.drain()
    }

    private val sensorManager = app.getSystemService(SensorManager::class.java)!!

    /** A phone with a rotation-vector sensor and an accelerometer, its user on the viewfinder as a guest. */
    private fun guestOnTheViewfinder(): MainActivity {
        listOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER).forEach { shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(it)) }
        Firebase.auth.signOut()
        ShadowCredentialManagerService.reset()
        val activity = AppDriver.launch().get()
        AppDriver.click(activity, "Continue as Guest")
        return activity
    }

    /** The phone held still: [values] from the sensor of [type], 60 ms apart, to whoever listens to it. */
    private fun hold(type: Int, values: FloatArray) = repeat(40) {
        val sensor = sensorManager.getDefaultSensor(type)
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
    }

    @Test
    fun settingsWrittenByTheViewModelAreRestoredByANewOne() {
        InspectionViewModel(app).apply {
            setPhotoQuality(PhotoQualityOption.LOW)
            setAppThemeMode(AppThemeMode.DARK)
            toggleShutterSound()
            saveSettings("  Bridge 7 ")
        }
        val restored = InspectionViewModel(app).uiState.value
        assertEquals(PhotoQualityOption.LOW, restored.photoQuality)
        assertEquals(AppThemeMode.DARK, restored.appThemeMode)
        assertFalse(restored.isShutterSoundEnabled)
        assertEquals("Bridge 7", restored.customLabel)
    }

    @Test
    fun pausingAndResumingTheActivityStopsAndRestartsTheSensors() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(sensors.listeners.isNotEmpty())
        activity.pause()
        assertTrue(sensors.listeners.isEmpty())
        activity.resume()
        assertTrue(sensors.listeners.isNotEmpty())
        // A rotation: the old instance pauses them, the new one, on the same view model, resumes them.
        activity.recreate()
        assertTrue(sensors.listeners.isNotEmpty())
        // Ended here, so its splash leaves no frame waiting for the next test's Compose clock.
        activity.pause().stop().destroy()
    }

    @Test
    @Config(shadows = [ShadowUndecodableStreams::class])
    fun aSplashWhoseBootLayersDoNotDecodeGivesWayToTheApp() {
        // launch waits for the splash to go.
        AppDriver.launch()
    }

    @Test
    fun theLevelOnTheViewfinderFollowsARollOfThePhone() {
        val activity = guestOnTheViewfinder()
        AppDriver.clickTag(activity, "pro_tools_button")
        AppDriver.clickTag(activity, "level_toggle_button")
        AppDriver.clickTag(activity, "pro_tools_dismiss_scrim")
        val roll = Math.toRadians(15.0)
        hold(Sensor.TYPE_ACCELEROMETER, floatArrayOf((9.81 * sin(roll)).toFloat(), (9.81 * cos(roll)).toFloat(), 0f))
        AppDriver.settle()
        // The readout follows to within the compass's 0.6° step.
        assertTrue(AppDriver.texts(activity).toString(), AppDriver.texts(activity).any { it.matches(Regex("""\+1[45]\.\d°""")) })
    }

    @Test
    fun heldUprightTheHeadingIsWhereTheBackCameraLooks() {
        val vm = ViewModelProvider(guestOnTheViewfinder())[InspectionViewModel::class.java]
        // Rotation vectors of the phone upright, screen to the user: its back camera (-Z) faces north, then east,
        // then north aimed 60° up (the screen tilted down, the top of the phone toward the user).
        for ((rotation, heading) in listOf(
            floatArrayOf(0.7071f, 0f, 0f, 0.7071f) to (0f to "N"), floatArrayOf(0.5f, -0.5f, -0.5f, 0.5f) to (90f to "E"),
            floatArrayOf(0.9659f, 0f, 0f, 0.2588f) to (0f to "N")
        )) {
            hold(Sensor.TYPE_ROTATION_VECTOR, rotation)
            val telemetry = vm.uiState.value.telemetry
            assertTrue("${telemetry.bearingDegrees}", abs(telemetry.bearingDegrees - heading.first).let { minOf(it, 360 - it) } < 2f)
            assertEquals(heading.second, telemetry.cardinalDirection)
        }
    }

    @Test
    fun theInspectionListInTheStateFollowsTheDatabase() {
        val viewModel = InspectionViewModel(app)
        val dao = AppDatabase.getDatabase(app).inspectionDao()
        val id = runBlocking {
            dao.insertInspection(
                InspectionEntity(
                    imagePath = "/p.jpg", watermarkedPath = "/w.jpg", timestamp = 5000, latitude = 12.5,
                    longitude = 77.25, altitudeMeters = 900.0, accuracyMeters = 4f, bearingDegrees = 90f,
                    cardinalDirection = "E", address = "addr", siteCategory = "", sceneDescription = "",
                    detectedItemsRaw = "", safetyNotes = "", verificationStatus = ""
                )
            )
        }
        AppDriver.waitUntil { viewModel.uiState.value.pastInspections.any { it.id == id } }
        runBlocking { dao.deleteById(id) }
        AppDriver.waitUntil { viewModel.uiState.value.pastInspections.none { it.id == id } }
    }
}
