package com.example

import android.hardware.Sensor
import android.hardware.SensorManager
import com.example.data.db.AppDatabase
import com.example.data.db.InspectionEntity
import com.example.data.model.AppThemeMode
import com.example.data.model.PhotoQualityOption
import com.example.ui.viewmodel.InspectionViewModel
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
import org.robolectric.shadows.ShadowSensor

/** The app's root and view-model core: saved settings, sensors with the lifecycle, the inspection list. */
@RunWith(RobolectricTestRunner::class)
class AppRootTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun drain() = AppDriver.drain()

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
