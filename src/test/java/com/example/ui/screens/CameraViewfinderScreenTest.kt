/*
 * Drives the camera viewfinder screen under Robolectric, with native graphics and the listed
 * camera shadows, and checks that its buttons and the volume-key trigger reach the view model and
 * the camera. Most tests call launch, which builds an activity, composes CameraViewfinderScreen
 * over a new InspectionViewModel and waits for the viewfinder. The helpers walk the unmerged
 * semantics tree to find nodes by test tag or button label, invoke their click actions and idle
 * the main looper after each one. The timer tests move the looper clock forward in whole seconds.
 * Rows the tests create are read from the view model's database and deleted in tearDown.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Application
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.core.ImageCapture
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.example.AppDriver
import com.example.camera.FakeCamera
import com.example.camera.FakeMediaStore
import com.example.camera.FakeVideoEncoder
import com.example.camera.ShadowCameraTextureView
import com.example.camera.ShadowFakeCaptureSession
import com.example.camera.ShadowFakeVideoEncoder
import com.example.camera.ShadowJpegSurfaceImage
import com.example.camera.ShadowTextureSurface
import com.example.data.db.InspectionEntity
import com.example.data.model.TimerOption
import com.example.standin.ShadowCredentialManagerService
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.first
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImageReader
import java.io.File
import java.time.Duration
import kotlin.math.abs

/**
 * The qualifiers fix a 360×640 dp xxhdpi screen, so the bounds compared in assertUncovered come
 * from one known layout; the listed shadows replace those framework classes for every test in the
 * class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xxhdpi",
    shadows = [ShadowFakeCaptureSession::class, ShadowImageReader::class, ShadowJpegSurfaceImage::class, ShadowTextureSurface::class, ShadowCameraTextureView::class]
)
class CameraViewfinderScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var vm: InspectionViewModel
    private lateinit var activity: ComponentActivity
    /**
     * Records whether FakeCamera was installed, so tearDown shuts it down only in that case; a
     * test that builds its view model without launch leaves it false.
     */
    private var camera = false

    @After
    fun tearDown() {
        if (camera) FakeCamera.shutdown()
        // The database outlives the test: leave it as found.
        if (::vm.isInitialized) runBlocking { vm.database.inspectionDao().deleteByIds(rows().map { it.id }) }
    }

    /**
     * With camera false nothing is installed and streaming is not awaited; the tests that pass
     * false expect the permission prompt and a camera that is not ready.
     */
    private fun launch(camera: Boolean = true) {
        this.camera = camera
        if (camera) FakeCamera.install()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        vm = InspectionViewModel(app)
        activity.setContent { CameraViewfinderScreen(vm) }
        // Waits until the window has a compose root, meaning setContent has taken effect, before
        // any node lookup.
        FakeCamera.idleUntil("viewfinder") { root() != null }
        if (camera) FakeCamera.awaitStreaming()
    }

    /**
     * Defaults to the activity's decor view; the dialog test passes the dialog window's decor view
     * instead, because a dialog's content has its own root.
     */
    private fun root(window: View = activity.window.decorView) = AppDriver.root(window)

    /**
     * Collects nodes depth first, each parent before its children, in composition order;
     * assertUncovered relies on this order to treat later nodes as drawn above earlier ones. The
     * list is empty when there is no root.
     */
    private fun nodes(window: View = activity.window.decorView): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        root(window)?.semanticsOwner?.unmergedRootSemanticsNode?.let(::walk)
        return out
    }

    /**
     * Returns the first node whose TestTag equals tag exactly, or null, so callers can assert that
     * a control is absent.
     */
    private fun node(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun click(tag: String) = click(node(tag) ?: throw AssertionError("no node $tag"))

    /**
     * Calls the node's OnClick lambda directly instead of sending touches, and fails on the !! if
     * the node has none; the idle lets recomposition and posted work finish before the test reads
     * state.
     */
    private fun click(n: SemanticsNode) {
        n.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The button whose label is [text]. */
    private fun button(text: String, window: View = activity.window.decorView) = nodes(window).first { n ->
        SemanticsActions.OnClick in n.config && n.children.any { text in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
    }

    /**
     * button matches a clickable node with a direct child whose text entries include exactly this
     * label, and throws if none matches.
     */
    private fun clickButton(text: String, window: View = activity.window.decorView) = click(button(text, window))

    /** Fails if a node composed after [n], so drawn above it, overlaps its bounds (after a layout pass). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun assertUncovered(n: SemanticsNode) {
        // A fresh layout pass is forced so boundsInRoot reflects overlays that have only just
        // appeared, such as the countdown.
        root()!!.measureAndLayoutForTest()
        val all = nodes()
        // Only nodes after n in tree order are candidates, and n's own descendants are excluded by
        // walking each candidate's parent chain; the CANCEL button's label text, for example, lies
        // inside the button and is not counted as covering it.
        val over = all.drop(all.indexOfFirst { it.id == n.id } + 1).filter { o ->
            generateSequence(o.parent) { it.parent }.none { it.id == n.id } && o.boundsInRoot.overlaps(n.boundsInRoot)
        }
        // The width check also fails a node that was laid out with no width, which would count as
        // uncovered only because it takes up no area.
        assertTrue("drawn over ${n.boundsInRoot}: ${over.map { it.config }}", n.boundsInRoot.width > 0 && over.isEmpty())
    }

    /**
     * Flattens every Text entry in the tree, so a test can look for the countdown digit or a note
     * anywhere on screen.
     */
    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Moves the main looper's clock by ms and runs every task that falls due, which is how each
     * countdown second passes.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Sets the self-timer to 3 s through the quick controls. */
    private fun timerThreeSeconds() {
        // One tap on the timer toggle, starting from the default, gives the 3 s option; the
        // assertion checks that, and the scrim tap closes the quick controls again.
        click("pro_tools_button")
        click("timer_toggle_button")
        click("pro_tools_dismiss_scrim")
        assertEquals(TimerOption.SEC_3, vm.uiState.value.timerOption)
    }

    /**
     * Takes only the first emission of the DAO's flow, which is a snapshot of all rows at that
     * moment.
     */
    private fun rows(): List<InspectionEntity> = runBlocking { vm.database.inspectionDao().getAllInspections().first() }

    @Test
    fun shutterSavesStampedPhotoWithCoordinates() {
        // Permission and an enabled GPS provider are in place before launch, so they hold when the
        // screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Registers FakeMediaStore under the media store authority, so exported captures land in
        // its items map, keyed by the URI later stored in the row.
        val mediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        launch()
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.858370; longitude = 2.294481; accuracy = 4f; time = System.currentTimeMillis()
        })
        FakeCamera.idleUntil("GPS fix") { vm.uiState.value.telemetry.hasCoordinates }
        // Ids already present beforehand, so the new row can be told apart from older ones.
        val before = rows().map { it.id }.toSet()

        click("shutter_button")
        // Both conditions are needed: the pending count can already be zero before the save has
        // begun, and a new row alone does not mean that saving has finished.
        FakeCamera.idleUntil("saved photo") { vm.uiState.value.pendingSavesCount == 0 && rows().any { it.id !in before } }

        val row = rows().first { it.id !in before }
        assertEquals("PHOTO", row.mediaType)
        assertEquals(48.858370, row.latitude, 1e-6)
        assertEquals(2.294481, row.longitude, 1e-6)
        assertEquals(1, vm.uiState.value.freePhotosUsed)
        FakeCamera.idleUntil("gallery list") { vm.uiState.value.pastInspections.any { it.id == row.id } }
        val saved = File(row.watermarkedPath).readBytes()
        // The file the app keeps and the bytes exported to the media store must be identical.
        assertTrue(saved.contentEquals(mediaStore.items.getValue(Uri.parse(row.galleryUri)).readBytes()))
        // offFrame sums the channel distances from 0x2060C0 and calls the pixel off the frame when
        // the sum exceeds 60: that exact blue gives 0, while white gives 223+159+63=445.
        val jpeg = BitmapFactory.decodeByteArray(saved, 0, saved.size)
        // The camera's frame is flat blue; the stamp's card covers the lower part of the photo.
        fun offFrame(x: Int, y: Int) = jpeg.getPixel(x, y).let { c ->
            abs((c shr 16 and 255) - 0x20) + abs((c shr 8 and 255) - 0x60) + abs((c and 255) - 0xC0) > 60
        }
        // A quarter of the way down the camera frame should show through unstamped, while 85% of
        // the way down lies inside the stamp's card.
        assertFalse(offFrame(jpeg.width / 2, jpeg.height / 4))
        assertTrue(offFrame(jpeg.width / 2, jpeg.height * 17 / 20))
    }

    @Test
    fun selfTimerCountsDownThenCaptures() {
        launch()
        timerThreeSeconds()
        vm.emitVolumeCaptureTrigger() // the volume key, as MainActivity passes it on
        shadowOf(Looper.getMainLooper()).idle()
        // The countdown shows 3 as soon as the trigger is handled, before any time passes.
        assertEquals(3, vm.uiState.value.countdownRemaining)
        assertTrue("3" in texts())
        // The CANCEL button must be visible above the viewfinder while the countdown runs.
        assertUncovered(button("CANCEL"))
        advance(1000)
        assertEquals(2, vm.uiState.value.countdownRemaining)
        advance(1000)
        assertEquals(1, vm.uiState.value.countdownRemaining)
        // No flash yet at 1, which shows the capture waits for the last tick.
        assertEquals(0, vm.uiState.value.shutterFlashCount)
        advance(1000)
        assertEquals(0, vm.uiState.value.countdownRemaining)
        // After the third second the capture runs once: one flash and one free photo counted.
        FakeCamera.idleUntil("saved photo") { vm.uiState.value.pendingSavesCount == 0 && vm.uiState.value.freePhotosUsed == 1 }
        assertEquals(1, vm.uiState.value.shutterFlashCount)
    }

    @Test
    fun cancelStopsTheCountdown() {
        // Without a camera any attempted capture would raise a toast, so a null toast after the
        // wait shows none was tried.
        launch(camera = false)
        timerThreeSeconds()
        click("shutter_button")
        advance(1000)
        clickButton("CANCEL")
        // Five seconds is well past the point at which the 3 s countdown would have fired.
        advance(5000)
        assertEquals(0, vm.uiState.value.countdownRemaining)
        assertEquals(null, vm.uiState.value.toastMessage) // no capture was tried
    }

    @Test
    fun torchAndZoomReachTheCamera() {
        launch()
        // The first camera info from the provider is the one whose torch and zoom states the
        // clicks should change.
        val info = ProcessCameraProvider.getInstance(app).get().availableCameraInfos[0]
        click("torch_toggle_button")
        FakeCamera.idleUntil("torch on") { info.torchState.value == TorchState.ON }
        click("zoom_preset_2x")
        FakeCamera.idleUntil("2x zoom") { info.zoomState.value?.zoomRatio == 2f }
        assertTrue(node("zoom_preset_2x") != null && vm.uiState.value.zoomRatio == 2f)
    }

    @Test
    fun withoutCameraPermissionTheViewfinderAsksForIt() {
        launch(camera = false)
        assertUncovered(node("grant_permissions_button")!!)
        click("grant_permissions_button")
        // Reads the permissions the activity last asked for; containsAll allows the request to
        // include more than these three.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)))
        click("shutter_button")
        // Without a camera the shutter only reports that the camera is not ready.
        assertEquals("Camera is not ready", vm.uiState.value.toastMessage)
    }

    @Test
    fun trialPillGalleryAndSettingsButtonsLeadOn() {
        launch(camera = false)
        click("trial_status_pill")
        assertTrue(vm.uiState.value.showPaywallSheet)
        click("gallery_button")
        assertEquals(AppScreen.GALLERY, vm.uiState.value.currentScreen)
        // The settings button lives inside the quick controls, so they are opened first.
        click("pro_tools_button")
        click("settings_button")
        assertEquals(AppScreen.SETTINGS, vm.uiState.value.currentScreen)
    }

    @Test
    fun eleventhFreePhotoOpensThePaywallAndAFailedCaptureSavesNothing() {
        // No launch here: the view model is built alone, the camera flag stays false, and tearDown
        // still deletes its rows.
        vm = InspectionViewModel(app)
        val unbound = ImageCapture.Builder().build() // a capture with no camera fails
        vm.onShutterPressed(unbound, null, false) { null }
        FakeCamera.idleUntil("capture failure") { vm.uiState.value.toastMessage != null }
        assertTrue(vm.uiState.value.toastMessage!!.startsWith("Capture failed"))
        // A failed capture counts no free photo and leaves no save pending.
        assertEquals(0, vm.uiState.value.freePhotosUsed)
        assertEquals(0, vm.uiState.value.pendingSavesCount)

        // Ten photos are marked as used, so the next press counts as the eleventh and opens the
        // paywall instead of capturing.
        repeat(10) { vm.trialManager.incrementPhotoUsed() }
        vm.onShutterPressed(unbound, null, false) { null }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.uiState.value.showPaywallSheet)
        assertEquals(1, vm.uiState.value.shutterFlashCount) // only the first press reached the camera
    }

    @Test
    fun videoModeBindsTheStampEffectAndAFailedRecordingSavesNothing() {
        launch()
        click("mode_video_button")
        // Recording is started only once the video use case is bound with the stamp effect.
        FakeCamera.idleUntil("video bound with the stamp effect") { vm.isVideoOverlayBound }
        click("shutter_button")
        // Robolectric's MediaCodec has no persistent input surface, so the Recorder's encoder fails.
        FakeCamera.idleUntil("finalized") { vm.uiState.value.toastMessage != null }
        assertTrue(vm.uiState.value.toastMessage!!.startsWith("Video recording failed"))
        assertFalse(vm.uiState.value.isRecordingVideo)
        // The failed recording counts no free video and leaves no row.
        assertEquals(0, vm.uiState.value.freeVideosUsed)
        assertTrue(rows().isEmpty())
    }

    @Test
    @Config(shadows = [ShadowFakeVideoEncoder::class])
    fun aVideoRecordedFromTheStartedAppIsSavedWithItsPositionExportedAndCounted() {
        // Signed out, with the credential service reset, the app starts at sign-in with the
        // account not yet authorized, so the interactive "Continue with Google" request is the one
        // that succeeds.
        Firebase.auth.signOut()
        ShadowCredentialManagerService.reset()
        // launch is not used, so the flag is set here for tearDown to shut FakeCamera down.
        camera = true
        FakeCamera.install()
        FakeVideoEncoder.install()
        val mediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val main = AppDriver.launch().get()
        activity = main
        AppDriver.click(main, "Continue with Google")
        // The provider returns the view model instance the activity already holds, not a new one.
        vm = ViewModelProvider(main)[InspectionViewModel::class.java]
        FakeCamera.awaitStreaming()
        // The view model keeps the first Application of this JVM (see WORKING.md): its GPS is the one it hears.
        shadowOf(vm.getApplication<Application>().getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 12.971599; longitude = 77.594566; accuracy = 5f; time = System.currentTimeMillis()
            }
        )
        FakeCamera.idleUntil("GPS fix") { vm.uiState.value.telemetry.hasCoordinates }

        AppDriver.clickTag(main, "mode_video_button")
        FakeCamera.idleUntil("video bound with the stamp effect") { vm.isVideoOverlayBound }
        AppDriver.clickTag(main, "shutter_button")
        FakeCamera.idleUntil("recording") { vm.uiState.value.isRecordingVideo }
        // Lets about 2.5 s of recording pass, so the saved duration is at least 2 seconds.
        AppDriver.settle(2500)
        AppDriver.clickTag(main, "shutter_button")
        FakeCamera.idleUntil("exported video row") { rows().any { it.mediaType == "VIDEO" && it.galleryUri.startsWith("content://") } }

        val row = rows().single { it.mediaType == "VIDEO" }
        assertTrue(row.durationSeconds >= 2)
        assertEquals(12.971599, row.latitude, 1e-6)
        assertEquals(77.594566, row.longitude, 1e-6)
        assertTrue(FakeVideoEncoder.framesEncoded.get() > 0)
        // The newest file in the app's videos folder is taken as this recording and must match the
        // exported bytes.
        val file = File(vm.getApplication<Application>().filesDir, "videos").listFiles()!!.maxBy { it.lastModified() }
        assertTrue(file.length() > 0 && file.readBytes().contentEquals(mediaStore.items.getValue(Uri.parse(row.galleryUri)).readBytes()))
        assertEquals(1, vm.uiState.value.freeVideosUsed)
    }

    @Test
    fun addTextDialogPutsTheNoteOnTheViewfinder() {
        launch()
        click("hud_edit_note_button")
        // The note editor opens as a dialog, so its nodes are looked up in the dialog's own
        // window.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        val field = nodes(dialog).first { it.config.getOrNull(SemanticsProperties.TestTag) == "add_text_input" }
        // SetText stands for typing into the field; the idle lets the field's state update before
        // APPLY is clicked.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Zone A"))
        shadowOf(Looper.getMainLooper()).idle()
        clickButton("APPLY", dialog)
        assertEquals("Zone A", vm.uiState.value.customOverlayText)
        assertTrue("Zone A" in texts())
    }
}
