package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.data.db.InspectionEntity
import com.example.ui.viewmodel.AppScreen
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The photo editor (issue 8): an edit saved as a new photo and row; cancel writes nothing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditorScreenTest : ScreenProbe() {
    private val dao = vm.database.inspectionDao()
    private val editedDir = File(activity.filesDir, "inspections")

    /** A 1080x540 photo, red on the left half and green on the right, stored as a row. */
    private fun insertPhoto(): InspectionEntity {
        val bmp = Bitmap.createBitmap(1080, 540, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.RED); clipRect(540, 0, 1080, 540); drawColor(Color.GREEN) }
        val file = File(activity.filesDir, "source_${System.nanoTime()}.jpg")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        val row = InspectionEntity(
            imagePath = file.path, watermarkedPath = file.path, timestamp = 1L, latitude = 18.52,
            longitude = 73.85, altitudeMeters = 560.0, accuracyMeters = 5f, bearingDegrees = 0f,
            cardinalDirection = "N", address = "Pune", siteCategory = "", sceneDescription = "",
            detectedItemsRaw = "", safetyNotes = "", verificationStatus = ""
        )
        return row.copy(id = runBlocking { dao.insertInspection(row) })
    }

    private fun rows() = runBlocking { dao.getAllInspections().first() }

    /** Room's database is one per process: the rows this test wrote go, for the tests after it. */
    @After
    fun removeRows() = runBlocking { dao.deleteByIds(rows().map { it.id }) }

    private fun openEditor(entity: InspectionEntity?) {
        if (entity != null) vm.openPhotoEditor(entity)
        else vm._uiState.value = vm.uiState.value.copy(currentScreen = AppScreen.PHOTO_EDITOR, editingEntity = null)
        activity.setContent {
            val state by vm.uiState.collectAsState()
            PhotoEditorScreen(viewModel = vm, uiState = state)
        }
    }

    private fun luminance(c: Int) = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3

    @Test
    fun savingAnEditWritesARotatedFlippedMonoCopyWithTheTextAsANewRow() {
        val source = insertPhoto()
        val before = rows().map { it.id }.toSet()
        openEditor(source)
        waitFor("the preview") { "Photo Editor" in texts() && "Original" in texts() }

        click("Mono")
        click("Transform")
        click("Rotate 90°")
        click("Flip")
        click("Add Text")
        type("Overlay Text", "CRACK")
        click("Bot")
        click("editor_save_button")
        waitFor("the saved copy") { vm.uiState.value.currentScreen == AppScreen.GALLERY }

        assertEquals("Edited image saved to Phone Gallery", vm.uiState.value.toastMessage)
        val saved = rows().single { it.id !in before }
        assertEquals(source.latitude, saved.latitude, 0.0)
        assertEquals("CRACK", saved.customText)
        val file = File(saved.watermarkedPath)
        assertEquals(editedDir, file.parentFile)
        assertTrue(File(source.watermarkedPath).exists())

        val out = BitmapFactory.decodeFile(file.path)
        // Turned a quarter: 1080x540 becomes 540x1080.
        assertEquals(540 to 1080, out.width to out.height)
        // Mono: every channel alike.
        val top = out.getPixel(270, 100)
        assertTrue(Color.red(top) - Color.blue(top) in -6..6 && Color.green(top) - Color.blue(top) in -6..6)
        // Flipped then turned clockwise, the green half comes on top (turning alone would put red there).
        val bottomPlain = out.getPixel(270, 700)
        assertTrue(luminance(top) > luminance(bottomPlain) + 60)
        // The white text sits in its darkened box near the bottom, brighter than the plain red there.
        val band = (880 until 930).flatMap { y -> (200 until 340).map { x -> luminance(out.getPixel(x, y)) } }
        assertTrue(band.max() > 150 && band.min() < luminance(bottomPlain) - 10)
    }

    @Test
    fun cancelAndBackLeaveTheGalleryAsItWas() {
        val source = insertPhoto()
        val before = rows()
        val editedBefore = editedDir.list().orEmpty().toSet()
        openEditor(source)
        waitFor("the editor") { "Photo Editor" in texts() }
        click("Transform")
        click("editor_cancel_button")
        assertEquals(AppScreen.GALLERY, vm.uiState.value.currentScreen)

        // With nothing to edit, the editor goes straight back to the gallery.
        openEditor(null)
        waitFor("the way back") { vm.uiState.value.currentScreen == AppScreen.GALLERY }
        assertEquals(before, rows())
        assertEquals(editedBefore, editedDir.list().orEmpty().toSet())
    }
}
