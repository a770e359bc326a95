/*
 * Tests the gallery screen and the audit report as their screens call the view model, using vm,
 * activity, click and waitFor from ScreenProbe. Each test inserts rows straight through the DAO,
 * most with a small real JPEG, and waits until they appear in uiState.pastInspections before
 * composing InspectionGalleryScreen or AuditReportScreen and driving them by test tag. Other
 * checks call deleteSelected, copySelectedCoordinates and shareSelected directly and read back the
 * database, the clipboard or the started intents. The audit tests run with GeminiStandIn up, with
 * it stopped, or with no key. Every id inserted is recorded so the rows can be deleted after the
 * test.
 */
package com.example.ui.screens

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.data.db.InspectionEntity
import com.example.stubs.GeminiStandIn
import com.example.ui.viewmodel.AppScreen
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The gallery's jobs (issue 7) and the AI audit report (issue 11), as their screens call them. */
@RunWith(RobolectricTestRunner::class)
class GalleryAndAuditTest : ScreenProbe() {
    /**
     * Initialized when the test object is built, so vm must already exist by then.
     */
    private val dao = vm.database.inspectionDao()
    /**
     * Ids of every row this test inserted, including ones the test has already deleted; deleting
     * those again is harmless to the cleanup.
     */
    private val inserted = mutableListOf<Long>()

    // The database outlives a test in this process, so each test removes the rows it added.
    @After
    fun removeRows() {
        // Deletes by the recorded ids only, so rows from other sources are left alone.
        runBlocking { dao.deleteByIds(inserted) }
    }

    /** Stores a row whose watermarked file is a real JPEG (or a missing path). */
    private fun insert(address: String, withFile: Boolean = true, lat: Double = 12.5): InspectionEntity {
        // The file is named after the address under filesDir/inspections; the share test expects
        // exactly this path inside its FileProvider URI.
        val file = File(activity.filesDir, "inspections/$address.jpg")
        if (withFile) {
            file.parentFile!!.mkdirs()
            // The bitmap is never painted, and the dark audit expects this frame to be too dark to
            // judge.
            file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // Every row gets bearing 90 with direction E at longitude 77.25, which the green audit's
        // description and the copied coordinates both echo.
        val row = InspectionEntity(
            imagePath = file.path, watermarkedPath = file.path, timestamp = System.currentTimeMillis(),
            latitude = lat, longitude = 77.25, altitudeMeters = 900.0, accuracyMeters = 4f, bearingDegrees = 90f,
            cardinalDirection = "E", address = address, siteCategory = "", sceneDescription = "",
            detectedItemsRaw = "", safetyNotes = "", verificationStatus = ""
        )
        // The DAO returns the new id; the returned copy carries it, and it is recorded for
        // cleanup.
        return row.copy(id = runBlocking { dao.insertInspection(row) }.also { inserted += it })
    }

    /**
     * Returns null once the row is deleted, which the delete waits rely on.
     */
    private fun row(id: Long) = runBlocking { dao.getInspectionById(id) }

    /** The texts, and the content descriptions that name the tiles. */
    override fun texts() = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    private fun tags() = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    /** Shows the gallery over the view model's rows and taps the first tile. */
    private fun openFirstTile() {
        // Navigating first puts GALLERY in the state before the screen is composed over it.
        vm.navigateTo(AppScreen.GALLERY)
        activity.setContent {
            val state by vm.uiState.collectAsState()
            InspectionGalleryScreen(vm, state)
        }
        waitFor("the tiles") { "gallery_grid_item_0" in tags() }
        click("gallery_grid_item_0")
    }

    /**
     * Reads the text of the clipboard's first item and fails if nothing has been copied.
     */
    private fun clipboardText() =
        activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun theGalleryAiAuditAnalysesEachPhotoOnlineAndStoresItsOwnResult() {
        GeminiStandIn.start()
        try {
            // A key is set so the audit sends its request to the model instead of skipping
            // analysis.
            vm.geminiService.setApiKey("stand-in-key") // as on a phone with a key configured
            val dark = insert("Depot yard") // a black frame
            val green = insert("North field")
            // Overwrites the second file with a solid green frame, so the two photos get different
            // analyses.
            File(green.watermarkedPath).outputStream().use {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF30A040.toInt()) }
                    .compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            waitFor("the rows in the state") { vm.uiState.value.pastInspections.map { it.id }.containsAll(listOf(dark.id, green.id)) }
            // The content follows currentScreen, so the gallery's AI button can move to the report
            // and its return button can move back.
            activity.setContent {
                val state by vm.uiState.collectAsState()
                when (state.currentScreen) {
                    AppScreen.GALLERY -> InspectionGalleryScreen(vm, state)
                    AppScreen.AUDIT_PREVIEW -> AuditReportScreen(vm, state)
                    else -> {}
                }
            }
            // Gallery → the photo → "AI Audit" → the report once the analysis is in; then back to the camera.
            fun audit(photo: InspectionEntity): InspectionEntity {
                vm.navigateTo(AppScreen.GALLERY)
                // After an earlier audit the gallery may reopen in the viewer; it is closed first
                // so the grid's tiles can be tapped.
                waitFor("the gallery") { "gallery_close_btn" in tags() || "gallery_grid_item_0" in tags() }
                if ("gallery_close_btn" in tags()) click("gallery_close_btn")
                waitFor("the grid") { "gallery_fullscreen_viewer" !in tags() }
                // Tile tags number items in pastInspections order, so the photo's index there
                // gives its tag.
                click("gallery_grid_item_" + vm.uiState.value.pastInspections.indexOfFirst { it.id == photo.id })
                waitFor("the viewer") { "gallery_ai_btn" in tags() }
                click("gallery_ai_btn")
                // Waits until analysis has finished and a verification status is present, so the
                // row read next holds the result.
                waitFor("the analysis") { vm.uiState.value.run { !isAnalyzing && activeAiResult?.verificationStatus?.isNotEmpty() == true } }
                val stored = row(photo.id)!!
                // The report must show the three fields stored for that row, which ties the screen
                // to the database.
                waitFor("the report") { texts().containsAll(listOf(stored.siteCategory, stored.sceneDescription, stored.verificationStatus)) }
                click("audit_return_button")
                return stored
            }
            val darkRow = audit(dark)
            val greenRow = audit(green)
            // Each photo keeps its own result: the dark frame needs review and the green one is
            // verified as environmental.
            assertEquals("Needs Review", darkRow.verificationStatus)
            assertTrue(darkRow.safetyNotes.startsWith("Too dark to judge"))
            assertEquals("Verified", greenRow.verificationStatus)
            assertEquals("Environmental", greenRow.siteCategory)
            assertTrue(greenRow.sceneDescription, greenRow.sceneDescription.startsWith("Mostly green scene"))
            assertTrue(greenRow.sceneDescription.endsWith("facing 90.0° (E) at North field."))
            assertTrue(greenRow.detectedItemsRaw.startsWith("Green area"))
        } finally {
            GeminiStandIn.stop()
        }
    }

    @Test
    fun rowsShowAsTilesAndAnEmptyGalleryOffersTheCamera() {
        // A flag read inside the composition, so one screen can show the empty state first and the
        // real rows after it is flipped.
        val empty = mutableStateOf(true)
        val a = insert("North gate")
        val b = insert("South pier")
        waitFor("the rows in the state") { vm.uiState.value.pastInspections.map { it.id }.containsAll(listOf(a.id, b.id)) }
        vm.navigateTo(AppScreen.GALLERY)
        activity.setContent {
            val state by vm.uiState.collectAsState()
            InspectionGalleryScreen(vm, if (empty.value) state.copy(pastInspections = emptyList()) else state)
        }
        waitFor("the empty state") { "Your Gallery Is Empty" in texts() }
        // The empty state's button goes straight to the viewfinder.
        click("gallery_empty_open_camera")
        assertEquals(AppScreen.VIEWFINDER, vm.uiState.value.currentScreen)

        empty.value = false
        waitFor("the tiles") { texts().containsAll(listOf("North gate", "South pier")) }

        // A tile opens the viewer at that item; its details show the sheet; close leaves it.
        click("gallery_grid_item_1")
        waitFor("the viewer") { "gallery_details_btn" in tags() }
        assertEquals(1, vm.uiState.value.selectedGalleryIndex)
        click("gallery_details_btn")
        waitFor("the details sheet") { "GPS & Spatial Telemetry" in texts() }
        click("exif_sheet_close_button")
        waitFor("the viewer's chrome") { "gallery_close_btn" in tags() }
        click("gallery_close_btn")
        assertEquals(false, vm.uiState.value.isGalleryDetailOpen)
        // With nothing open, back returns to the viewfinder.
        waitFor("the grid") { "gallery_fullscreen_viewer" !in tags() }
        // Returns to the gallery with nothing open, so back goes to the viewfinder.
        vm.navigateTo(AppScreen.GALLERY)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(AppScreen.VIEWFINDER, vm.uiState.value.currentScreen)
    }

    @Test
    @OptIn(ExperimentalComposeUiApi::class)
    fun aSwipeInTheViewerShowsTheNextCaptureAndATapHidesTheStatusBarTillItCloses() {
        val ids = listOf(insert("North gate").id, insert("South pier").id)
        waitFor("the rows in the state") { vm.uiState.value.pastInspections.map { it.id }.containsAll(ids) }
        // Addresses in state order, which need not be insertion order, so the swipe's expectations
        // use them.
        val (first, second) = vm.uiState.value.pastInspections.map { it.address }
        openFirstTile()
        waitFor("the viewer on the first") { "gallery_details_btn" in tags() && first in texts() }

        // Once the opening transition has run, a finger drawn from right to left across the page,
        // as the phone's touch screen sends it.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); roots().single().measureAndLayoutForTest() }
        // The single compose root receives raw touch events, as a phone's screen would deliver
        // them.
        val view = roots().single() as View
        var t = SystemClock.uptimeMillis()
        fun touch(action: Int, step: Int) {
            // x starts at 90% of the width and moves 8% left per step, so step 10 ends at 10%;
            // event times advance 16 ms per step from t.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 16L, action, view.width * (0.9f - 0.08f * step), view.height / 2f, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 10)
        // The swipe passes only when the viewer shows the second capture and no longer shows the
        // first.
        waitFor("the second capture") { vm.uiState.value.selectedGalleryIndex == 1 && second in texts() && first !in texts() }

        // A tap on the page hides the chrome and the status bar; back closes the viewer and the bar comes back.
        val fullscreen = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0 }
        // A new base time, so the tap's events are not older than the swipe's.
        t = SystemClock.uptimeMillis()
        // Down and up at the same step give a tap at mid-width with no movement.
        touch(MotionEvent.ACTION_DOWN, 5)
        touch(MotionEvent.ACTION_UP, 5)
        waitFor("the status bar hidden") { fullscreen() }
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("the grid") { "gallery_fullscreen_viewer" !in tags() }
        // Closing the viewer must clear the fullscreen flag the tap set.
        assertFalse(fullscreen())
    }

    @Test
    fun deleteNoteAndSelectionChangeTheRows() {
        val a = insert("a")
        val b = insert("b")
        val c = insert("c")
        // Each change is written asynchronously, so the test waits on the stored row before the
        // next step.
        vm.updateInspectionNote(a.id, "Cracked beam")
        waitFor("the note") { row(a.id)?.customText == "Cracked beam" }
        vm.deleteInspection(a.id)
        waitFor("the delete") { row(a.id) == null }

        // Deleting a selection removes every selected row and leaves selection mode.
        val selected = mutableStateOf(setOf(b.id, c.id))
        val selectionMode = mutableStateOf(true)
        // The selection set and mode are the screen's own state holders; afterwards both rows are
        // gone, the set is empty and selection mode is off.
        deleteSelected(vm, selected, selectionMode)
        waitFor("both deletes") { row(b.id) == null && row(c.id) == null }
        assertEquals(emptySet<Long>(), selected.value)
        assertEquals(false, selectionMode.value)

        // Deleting the only capture from the viewer leaves it for the empty gallery.
        val last = insert("d")
        // Requires exactly this one row in the state, which holds once the earlier deletes have
        // reached it.
        waitFor("the row in the state") { vm.uiState.value.pastInspections.map { it.id } == listOf(last.id) }
        openFirstTile()
        waitFor("the viewer") { "gallery_delete_btn" in tags() }
        click("gallery_delete_btn")
        waitFor("the empty state") { "Your Gallery Is Empty" in texts() }
        assertEquals(false, vm.uiState.value.isGalleryDetailOpen)
    }

    @Test
    fun copyPutsTheCoordinatesOfOneOrAllSelectedOnTheClipboard() {
        val a = insert("a", lat = 12.5)
        val b = insert("b", lat = -3.25)
        vm.copyCoordinates(activity, a)
        // Coordinates are formatted to five decimals, each followed by a degree sign.
        assertEquals("12.50000°, 77.25000°", clipboardText())
        copySelectedCoordinates(listOf(a, b), vm, activity, mutableStateOf(setOf(a.id, b.id)))
        // With several selected, one line per capture in list order, joined by newlines.
        assertEquals("12.50000°, 77.25000°\n-3.25000°, 77.25000°", clipboardText())
    }

    @Test
    fun shareSendsTheCapturesAndAMissingFileSendsNothing() {
        val a = insert("a")
        val b = insert("b")
        vm.shareMediaEntity(activity, a)
        // The started activity is a chooser; the share intent itself sits in its EXTRA_INTENT.
        val one = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, one.action)
        val uri = one.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.example.indigps.fileprovider/files/inspections/a.jpg", uri.toString())
        // The receiving app is given read access to the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, one.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        shareSelected(listOf(a, b), vm, activity, mutableStateOf(setOf(a.id, b.id)))
        val many = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.action)
        assertEquals(2, many.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)

        // A row whose file is missing starts nothing and reports this with a toast.
        vm.shareMediaEntity(activity, insert("gone", withFile = false))
        assertNull(shadowOf(activity).nextStartedActivity)
        waitFor("the toast") { vm.uiState.value.toastMessage == "Nothing to share: the file is missing" }
    }

    @Test
    fun theAuditAnalysesAStoredPhotoStoresItCopiesTheReportAndStartsANewCapture() {
        val photo = insert("Depot yard")
        // Opening a stored photo with no key still produces a basic result, which is written back
        // to the row.
        vm.openHistoricalInspection(photo)
        waitFor("the analysis") { vm.uiState.value.run { !isAnalyzing && activeAiResult?.siteCategory == "Field Operations" } }
        val stored = row(photo.id)!!
        assertEquals("Field Operations", stored.siteCategory)
        assertEquals("Field capture recorded with verified spatial sensor telemetry.", stored.safetyNotes)
        // With no key nothing is analysed: no item is detected and the photo needs review.
        assertEquals("" to "Needs Review", stored.detectedItemsRaw to stored.verificationStatus)

        activity.setContent {
            val state by vm.uiState.collectAsState()
            AuditReportScreen(vm, state)
        }
        waitFor("the report") { "Field Operations" in texts() }
        assertEquals(AppScreen.AUDIT_PREVIEW, vm.uiState.value.currentScreen)
        // The copied report states the site and its status on one line.
        click("audit_copy_button")
        assertTrue(clipboardText().contains("Site: Field Operations (Needs Review)"))
        // A new capture returns to the viewfinder and clears the active entity.
        click("audit_new_capture_button")
        assertEquals(AppScreen.VIEWFINDER, vm.uiState.value.currentScreen)
        assertNull(vm.uiState.value.activeEntityId)
    }

    @Test
    fun anAuditWhoseModelCannotBeReachedSaysSoAndLeavesTheRowUnanalysed() {
        GeminiStandIn.start()
        GeminiStandIn.stop() // the requests now fail on this machine
        vm.geminiService.setApiKey("stand-in-key")
        val photo = insert("Depot yard")
        vm.openHistoricalInspection(photo)
        // The failure is reported with a toast once analysis stops.
        waitFor("the failure") { vm.uiState.value.run { !isAnalyzing && toastMessage?.startsWith("AI audit failed") == true } }
        // The row's status stays empty, so a failed audit writes no result.
        assertEquals("", row(photo.id)!!.verificationStatus)
    }
}
