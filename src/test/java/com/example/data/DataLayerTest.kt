/*
 * Checks three data-layer parts directly against the Robolectric application, without any UI:
 * TrialManager's photo and video quotas, the Room inspection DAO, and WatermarkEngine's stamping.
 * NATIVE graphics mode makes Bitmap pixels really drawn, which the watermark pixel checks rely on.
 */
package com.example.data

import org.robolectric.RuntimeEnvironment
import android.graphics.Bitmap
import android.graphics.Color
import com.example.data.billing.TrialManager
import com.example.data.db.AppDatabase
import com.example.data.db.InspectionEntity
import com.example.data.model.SensorTelemetry
import com.example.data.watermark.WatermarkEngine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules the capture and gallery jobs rest on: the trial quota, the inspection table and the stamp. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DataLayerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun trialQuotaAllowsTenPhotosAndOneVideoThenStops() {
        val trial = TrialManager(app)
        // Nine photos leave one allowed. The tenth call returns 10 and blocks further captures. An
        // eleventh call still returns 10, so the count does not pass the quota and photosRemaining
        // is 0.
        repeat(9) { trial.incrementPhotoUsed() }
        assertTrue(trial.canCapturePhoto(isProUnlocked = false))
        assertEquals(10, trial.incrementPhotoUsed())
        assertFalse(trial.canCapturePhoto(isProUnlocked = false))
        assertEquals(10, trial.incrementPhotoUsed())
        assertEquals(0, trial.photosRemaining)
        // The video quota is counted separately from photos: one video uses it up, and
        // isProUnlocked = true lifts the limit.
        assertTrue(trial.canRecordVideo(isProUnlocked = false))
        trial.incrementVideoUsed()
        assertFalse(trial.canRecordVideo(isProUnlocked = false))
        assertTrue(trial.canRecordVideo(isProUnlocked = true))
        // the count is kept across instances
        assertEquals(1, TrialManager(app).videosUsed)
    }

    @Test
    fun inspectionsInsertQueryUpdateDelete() = runBlocking {
        val dao = AppDatabase.getDatabase(app).inspectionDao()
        // Rows differ only in timestamp and paths, so the order checks rest on timestamps 1000,
        // 2000 and 3000.
        fun row(ts: Long) = InspectionEntity(
            imagePath = "/p$ts.jpg", watermarkedPath = "/w$ts.jpg", timestamp = ts, latitude = 12.5,
            longitude = 77.25, altitudeMeters = 900.0, accuracyMeters = 4f, bearingDegrees = 90f,
            cardinalDirection = "E", address = "addr", siteCategory = "", sceneDescription = "",
            detectedItemsRaw = "", safetyNotes = "", verificationStatus = ""
        )
        val a = dao.insertInspection(row(1000))
        val b = dao.insertInspection(row(2000))
        val c = dao.insertInspection(row(3000))
        // Newest first: c (3000) then b, then a. Insert order and timestamp order agree here, so
        // either one would produce this list.
        assertEquals(listOf(c, b, a), dao.getAllInspections().first().map { it.id })

        dao.updateCustomText(a, "cracked beam")
        // As the assertions show, the first argument lands in siteCategory and the last in
        // verificationStatus.
        dao.updateAiMetadata(a, "Bridge", "scene", "beam", "helmet", "VERIFIED")
        val updated = dao.getInspectionById(a)!!
        assertEquals("cracked beam", updated.customText)
        assertEquals("Bridge", updated.siteCategory)
        assertEquals("VERIFIED", updated.verificationStatus)

        // Covers both delete paths; afterwards only a remains.
        dao.deleteById(b)
        dao.deleteByIds(listOf(c))
        assertNull(dao.getInspectionById(b))
        assertEquals(listOf(a), dao.getAllInspections().first().map { it.id })
    }

    @Test
    fun watermarkEngineStampsTheLocationCardAtTheBottom() = runBlocking {
        // An all-white photo, so any non-white pixel must come from the stamp.
        val photo = Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val telemetry = SensorTelemetry(latitude = 12.97, longitude = 77.59, city = "Bengaluru", isGpsLocked = true)
        val stamped = WatermarkEngine(app).renderWatermarkedPhoto(photo, telemetry, null, customLabel = "ACME")!!
        assertEquals(1080, stamped.width)
        // At y=200, near the top, the pixel stays white. At y=1300, 140 px above the bottom edge,
        // it must be painted. The input bitmap is still white there, so the card is drawn on a new
        // bitmap, not on the input.
        assertEquals(Color.WHITE, stamped.getPixel(540, 200))
        assertNotEquals(Color.WHITE, stamped.getPixel(60, 1300))
        assertEquals(Color.WHITE, photo.getPixel(60, 1300))
    }
}
