package com.example

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.provider.MediaStore
import android.provider.Settings
import com.example.AppDriver.PHONE
import androidx.lifecycle.ViewModelProvider
import com.example.camera.FakeCamera
import com.example.camera.FakeMediaStore
import com.example.camera.ShadowCameraTextureView
import com.example.camera.ShadowFakeCaptureSession
import com.example.camera.ShadowJpegSurfaceImage
import com.example.camera.ShadowTextureSurface
import com.example.standin.ShadowCredentialManagerService
import com.example.ui.viewmodel.InspectionViewModel
import com.example.stubs.MapServicesStandIn
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowImageReader

/**
 * The start command (see README): starts the app as a phone does — MainActivity with its real
 * classes, the stand-ins from stubs/ and the phone's stand-ins (Google account, camera, MediaStore,
 * map services) — lets the splash finish, prints the texts on screen and writes
 * target/start-screen.png. With nobody signed in it ends on the sign-in screen (checked); with
 * -Dstart.signIn=true it first signs in with Google through the stand-in and opens the viewfinder,
 * the phone's GPS giving a position; -Dstart.capture=true then presses the shutter once.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = PHONE,
    shadows = [ShadowFakeCaptureSession::class, ShadowImageReader::class, ShadowJpegSurfaceImage::class, ShadowTextureSurface::class, ShadowCameraTextureView::class]
)
class StartAppTest {
    /** A fresh start, as a phone's new process has (other tests may have run in this JVM). */
    @Before
    fun freshProcess() {
        val app = RuntimeEnvironment.getApplication()
        // What a phone has: a device id, location permission and an enabled GPS provider.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "start-command-phone")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Firebase.auth.signOut()
        ShadowCredentialManagerService.reset()
        FakeCamera.install()
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        MapServicesStandIn.start()
    }

    @After
    fun stop() {
        FakeCamera.shutdown()
        MapServicesStandIn.stop()
        AppDriver.drain()
    }

    @Test
    fun start() {
        val signIn = System.getProperty("start.signIn").toBoolean()
        val activity = AppDriver.launch().get()
        if (signIn) {
            AppDriver.click(activity, "Continue with Google")
            FakeCamera.awaitStreaming()
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 12.971599; longitude = 77.594566; accuracy = 5f; time = System.currentTimeMillis()
                }
            )
            AppDriver.waitUntil { AppDriver.texts(activity).none { it.startsWith("Lat --") } }
            AppDriver.settle(1500)
            if (System.getProperty("start.capture").toBoolean()) {
                AppDriver.clickTag(activity, "shutter_button")
                val vm = ViewModelProvider(activity)[InspectionViewModel::class.java]
                AppDriver.waitUntil { vm.uiState.value.pastInspections.isNotEmpty() }
                val photo = vm.uiState.value.pastInspections.first()
                File(photo.watermarkedPath).copyTo(File("target/start-photo.jpg"), overwrite = true)
                println("Photo saved (copied to target/start-photo.jpg) at ${photo.latitude}, ${photo.longitude}: ${photo.address}")
            }
        }
        val texts = AppDriver.texts(activity)
        println("Signed in: ${Firebase.auth.currentUser?.email ?: "nobody"} (stand-in account ${ShadowCredentialManagerService.STAND_IN_ACCOUNT.id})")
        println("On screen:\n" + texts.joinToString("\n") { "  $it" })
        AppDriver.savePng(activity, File("target/start-screen.png"))
        println("Window drawn to target/start-screen.png")
        assertEquals(!signIn, "Continue with Google" in texts)
    }
}
