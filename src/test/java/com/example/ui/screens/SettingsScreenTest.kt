/*
 * Drives the settings screen through the Compose semantics helpers inherited from ScreenProbe and
 * checks that each choice reaches the code that reads it. Most tests render SettingsScreen in the
 * probe's activity through showSettings. They then build a second InspectionViewModel on the same
 * Application, which sees only what was persisted. The viewfinder test instead launches the whole
 * app through AppDriver with FakeCamera and the class's camera shadows, clicks by test tag, and
 * sends real key and touch events. The profile test signs in to Firebase Auth, saves through
 * ProfileViewModel and reads the Firestore document back.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.camera.view.PreviewView
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelProvider
import com.example.AppDriver
import com.example.camera.FakeCamera
import com.example.camera.ShadowCameraTextureView
import com.example.camera.ShadowFakeCaptureSession
import com.example.camera.ShadowJpegSurfaceImage
import com.example.camera.ShadowTextureSurface
import com.example.data.firebase.UserProfileRepository
import com.example.data.model.AppLanguage
import com.example.data.model.AppLocalization
import com.example.data.model.AppThemeMode
import com.example.data.model.CameraAspectRatio
import com.example.data.model.PhotoQualityOption
import com.example.standin.ShadowCredentialManagerService
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.InspectionViewModel.Companion.KEY_ROTATION
import com.example.ui.viewmodel.InspectionViewModel.Companion.KEY_SCREEN_TAP
import com.example.ui.viewmodel.InspectionViewModel.Companion.KEY_VOLUME_ACTION
import com.example.ui.viewmodel.ProfileViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowImageReader

/**
 * Settings and profile (issues 9 and 18), through the settings screen as the app shows it. The
 * camera's shadows stay on for the whole class: a reader the camera made may be finalized in a later test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = AppDriver.PHONE,
    shadows = [ShadowFakeCaptureSession::class, ShadowImageReader::class, ShadowJpegSurfaceImage::class, ShadowTextureSurface::class, ShadowCameraTextureView::class]
)
class SettingsScreenTest : ScreenProbe() {
    /**
     * Replaces the activity's content. Without a profileViewModel, only vm and its state are
     * passed, so every profile parameter keeps SettingsScreen's default. With one, its three flows
     * are collected here so the card recomposes as saving and feedback change.
     */
    private fun showSettings(profileViewModel: ProfileViewModel? = null, onSignOut: () -> Unit = {}) =
        activity.setContent {
            val state by vm.uiState.collectAsState()
            if (profileViewModel == null) {
                SettingsScreen(vm, state)
            } else {
                val profile by profileViewModel.profileState.collectAsState()
                val saving by profileViewModel.isSaving.collectAsState()
                val feedback by profileViewModel.feedback.collectAsState()
                SettingsScreen(
                    vm, state, profileState = profile, isSavingProfile = saving, profileFeedback = feedback,
                    onSaveProfile = profileViewModel::saveProfile,
                    onClearProfileFeedback = profileViewModel::clearFeedback, onSignOut = onSignOut
                )
            }
        }

    @Test
    fun eachSettingIsKeptAcrossARestartAndReachesWhereTheAppReadsIt() {
        // waitFor returns once "Settings" is among the texts, so the first click finds a composed
        // tree.
        showSettings()
        waitFor("the settings") { "Settings" in texts() }
        // Each row opens a picker whose options are tagged by index or by enum name. The option is
        // clicked right after the row that opens it.
        click("setting_photo_quality"); click("photo_quality_option_0")
        click("setting_video_quality"); click("video_quality_option_1")
        click("setting_appearance"); click("appearance_option_2")
        // The label is typed with surrounding spaces, and the later check looks for "Site A", so
        // saving must trim it.
        click("setting_stamp_watermark"); type("stamp_label_field", "  Site A "); click("stamp_label_save")
        // Stamp language and app language are separate choices under one row: Marathi for the
        // stamp, Hindi for the screen, so the assertions below can tell them apart.
        click("setting_language"); click("stamp_language_MARATHI")
        click("setting_language"); click("app_language_HINDI")
        // The rows show the new values, the screen's own text is in the app language.
        waitFor("the new values") { texts().containsAll(listOf("Low", "FHD · 1080p", "Dark", "Site A", "सेटिंग्स")) }

        // A new view model on the same Application knows only the stored settings. Its state shows
        // the choices survived a restart rather than living only in vm.
        val saved = InspectionViewModel(activity.application).uiState.value
        assertEquals(AppThemeMode.DARK, saved.appThemeMode)
        assertEquals(AppLanguage.HINDI, saved.appLanguage)
        // Capture scales the photo to the quality's long edge, the recorder asks for its quality.
        val photo = vm.watermarkEngine.prepareCapturedBitmap(
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888), CameraAspectRatio.RATIO_4_3, false, saved.photoQuality
        )
        // The width is compared because the 2000x1500 input's long edge is its width.
        assertEquals(PhotoQualityOption.LOW.maxLongEdgePx, photo.width)
        // Video option 1 is the one shown as "FHD · 1080p", and it maps to Quality.FHD for the
        // recorder.
        assertEquals(Quality.FHD, saved.videoQuality.cameraQuality)
        // The stamp's note names the label in the stamp language.
        val marathi = AppLocalization.getStampStrings(AppLanguage.MARATHI)
        // The note is built from Marathi stamp strings, not the Hindi app strings, so this also
        // shows that the two languages stay apart.
        assertEquals("${marathi.capturedByPrefix} Site A", AppLocalization.resolveDefaultWatermarkNote(saved.customLabel, saved.stampLanguage))

        // Help & support shares the store link; the licence card opens the paywall.
        click("setting_help_support"); click("help_option_2")
        // The help option starts a chooser. The send intent it wraps sits in EXTRA_INTENT, and
        // that intent is what gets checked.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.indigps", send.getStringExtra(Intent.EXTRA_TEXT))
        click("settings_unlock_pro_button")
        assertTrue(vm.uiState.value.showPaywallSheet)
    }

    /**
     * Searches the view tree depth-first, testing a view before its children, and returns the
     * first view of the given type, or null if there is none.
     */
    private fun <T> find(v: View, type: Class<T>): T? = type.takeIf { it.isInstance(v) }?.cast(v)
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    @Test
    @OptIn(ExperimentalComposeUiApi::class)
    fun theVolumeKeyScreenTapAndRotationRowsReachTheViewfinder() {
        // Starts signed out with a reset credential shadow, so the launched app offers the guest
        // entry clicked below.
        Firebase.auth.signOut()
        ShadowCredentialManagerService.reset()
        // The fake camera is installed before launch so the app's camera provider finds it.
        FakeCamera.install()
        val launched = AppDriver.launch()
        val main = launched.get()
        AppDriver.click(main, "Continue as Guest")
        // ViewModelProvider returns the activity's own view model, the instance the screens drive,
        // not a new one.
        val mainVm = ViewModelProvider(main)[InspectionViewModel::class.java]
        // These ids are recorded so the photo this test takes can be told apart, and deleted in
        // the finally block.
        val before = mainVm.uiState.value.pastInspections.map { it.id }.toSet()
        try {
            AppDriver.clickTag(main, "pro_tools_button")
            AppDriver.clickTag(main, "settings_button")
            AppDriver.clickTag(main, "setting_volume_action"); AppDriver.clickTag(main, "volume_action_option_2")
            AppDriver.clickTag(main, "setting_screen_tap"); AppDriver.clickTag(main, "screen_tap_option_0")
            // Option indices 2, 0 and 2 show as Zoom, Capture Image and Landscape. The requested
            // orientation is already landscape before leaving settings.
            AppDriver.clickTag(main, "setting_camera_rotation"); AppDriver.clickTag(main, "camera_rotation_option_2")
            assertTrue(AppDriver.texts(main).containsAll(listOf("Zoom", "Capture Image", "Landscape")))
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
            AppDriver.clickTag(main, "settings_back_button")
            // Back on the viewfinder, the frames a phone draws run the layout pass.
            val root = find(main.window.decorView, ViewRootForTest::class.java)!!
            // Each wait step forces a measure and layout before reading texts, so the 2x chip
            // counts as present once it is composed.
            FakeCamera.idleUntil("the viewfinder") { root.measureAndLayoutForTest(); "2x" in AppDriver.texts(main) }
            // Waits until the camera streams before zoom and capture.
            FakeCamera.awaitStreaming()

            // A volume key zooms from the 2x preset, and the camera shows the zoom the chips do.
            val zoom = ProcessCameraProvider.getInstance(main).get().availableCameraInfos[0].zoomState
            AppDriver.clickTag(main, "zoom_preset_2x")
            // The preset sets the camera's zoom to exactly 2. The test waits until the camera's
            // zoom state reports it.
            FakeCamera.idleUntil("2x") { zoom.value?.zoomRatio == 2f }
            // onKeyDown returns true when the activity consumes the volume key, as the Zoom action
            // does.
            assertTrue(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
            // Both conditions must hold: the ratio rose above 2, and the camera's zoom state
            // equals the view model's ratio, which shows the step reached the camera.
            FakeCamera.idleUntil("2x and a step") { zoom.value?.zoomRatio == mainVm.uiState.value.zoomRatio && mainVm.uiState.value.zoomRatio > 2f }

            // A tap on the viewfinder takes a photo.
            val preview = find(main.window.decorView, PreviewView::class.java)!!
            // Window coordinates of the preview. The tap lands at its centre.
            val at = IntArray(2).also(preview::getLocationInWindow)
            // Down and up share one timestamp, so this is a tap with no duration and no movement.
            val t = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                main.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + preview.width / 2f, at[1] + preview.height / 2f, 0))
            }
            // A stored row with a new id means the capture finished.
            FakeCamera.idleUntil("a photo") { mainVm.uiState.value.pastInspections.any { it.id !in before } }

            // Restarted, the app keeps the orientation.
            launched.pause().stop().destroy()
            // A fresh launch after the first activity is destroyed must read the stored rotation.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, AppDriver.launch().get().requestedOrientation)
        } finally {
            // Only ids added during this test are deleted, so rows from other tests stay.
            runBlocking { mainVm.database.inspectionDao().deleteByIds(mainVm.uiState.value.pastInspections.map { it.id } - before) }
            // Lifecycle's factory gives the main activity's view model the first test's Application: leave its preferences as found.
            mainVm.settingsPrefs.edit().apply { listOf(KEY_VOLUME_ACTION, KEY_SCREEN_TAP, KEY_ROTATION).forEach { remove(it) } }.commit()
            Firebase.auth.signOut()
            // Runs last, after the rows and preferences are restored, even when an assertion
            // failed.
            FakeCamera.shutdown()
        }
    }

    @Test
    fun aPickedLogoIsScaledKeptAndRemovedAndResetRestoresTheDefaults() {
        // The URI is only a key for the shadow content resolver. The PNG bytes below are an
        // 800x400 solid blue image served for it.
        val picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/7")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        showSettings()
        click("setting_stamp_watermark")
        click("stamp_upload_logo")
        // The upload button starts the picker for a result. The result is delivered back with the
        // picked URI as its data.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitFor("the logo") { vm.uiState.value.customLogoBitmap != null }
        assertEquals("Company logo uploaded", vm.uiState.value.toastMessage)
        // 800x400 becomes 256x128: the long edge is brought to 256 and the 2:1 shape is kept.
        assertEquals(256 to 128, vm.uiState.value.customLogoBitmap!!.let { it.width to it.height })
        // A new view model loads the logo from storage, which shows it was kept and not only held
        // in memory.
        assertEquals(256, InspectionViewModel(activity.application).uiState.value.customLogoBitmap!!.width)

        // An unreadable pick keeps the logo.
        val broken = Uri.parse("content://media/picker/0/broken")
        // Three bytes that do not decode as an image. The returned job is awaited directly,
        // because the logo state does not change on failure.
        shadowOf(activity.contentResolver).registerInputStream(broken, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        vm.uploadCompanyLogo(broken).let { job -> waitFor("the failed pick") { job.isCompleted } }
        assertEquals("Could not load selected image", vm.uiState.value.toastMessage)

        click("stamp_remove_logo")
        waitFor("the removal") { vm.uiState.value.customLogoBitmap == null }
        assertEquals("Company logo removed", vm.uiState.value.toastMessage)
        // Removing the logo also deletes its stored file.
        assertFalse(vm.logoFile.exists())

        // The stream registered earlier was consumed by the first pick, so it is registered again.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        vm.uploadCompanyLogo(picked).let { job -> waitFor("the second pick") { job.isCompleted } }
        // Sets a custom label so the reset has a label as well as a logo to undo.
        vm.saveSettings("Site A")
        click("stamp_reset_branding")
        waitFor("the reset") { vm.uiState.value.customLogoBitmap == null }
        assertEquals("Label & logo reset to default", vm.uiState.value.toastMessage)
        val restarted = InspectionViewModel(activity.application).uiState.value
        // After the reset, a restarted view model sees the default label and no logo.
        assertEquals("indiGPS" to null, restarted.customLabel to restarted.customLogoBitmap)
    }

    @Test
    fun theProfileCardSavesThroughTheProfileViewModelAndShowsItsValidation() {
        val claims = """{"sub":"field-7","name":"Asha","email":"asha@example.com"}"""
        // The claims are Base64 URL-safe encoded without padding or wrapping and placed between a
        // header segment and a signature segment. The result is passed as a Google ID token.
        val token = "e30." + Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".sig"
        val user = runBlocking { Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).await().user!! }
        val db = FirebaseFirestore.getInstance("(default)")
        val repository = UserProfileRepository(db)
        // Creates the users document before the screen opens. getOrThrow fails the test if
        // creation failed.
        runBlocking { repository.ensureProfileExists(user).getOrThrow() }
        val profiles = ProfileViewModel(repository, user.uid)
        var signedOut = false
        showSettings(profiles) { signedOut = true; Firebase.auth.signOut() }
        // The card shows the name taken from the token's claims.
        waitFor("the profile") { "Asha" in texts() }
        click("settings_profile_header")

        // A single space is refused as a name, so a blank name counts as empty.
        type("profile_name_field", " ")
        click("profile_save_button")
        waitFor("the name error") { "Please enter your full name." in texts() }
        type("profile_name_field", "Asha Rao")
        // 25 digits is one over the 24-character limit named in the error.
        type("profile_phone_field", "9".repeat(25))
        click("profile_save_button")
        waitFor("the phone error") { "Phone number must be 24 characters or fewer." in texts() }

        type("profile_phone_field", "+91 98765 43210")
        type("profile_org_field", "PWD Pune")
        click("profile_save_button")
        waitFor("the save") { "Profile saved to cloud" in texts() }
        // Reads the stored document directly to confirm that all three fields reached Firestore.
        val stored = runBlocking { db.collection("users").document(user.uid).get().await().data!! }
        assertEquals(listOf("Asha Rao", "+91 98765 43210", "PWD Pune"), listOf("displayName", "phoneNumber", "organization").map { stored[it] })

        click("profile_sign_out_button")
        // Sign-out needs a confirm in a dialog. ScreenProbe's roots() includes that dialog, so its
        // button can be found.
        click("profile_sign_out_confirm")
        waitFor("the dialog to close") { "Sign out of FieldCam?" !in texts() }
        // The flag shows that the screen called the onSignOut it was given.
        assertTrue(signedOut)
    }
}
