/*
 * Hosts the Compose UI and ties the activity's window to state in the shared InspectionViewModel.
 * onCreate narrows the view model's uiState to a few chrome fields and watches Firebase auth. From
 * these it picks the screen orientation, theme and status bar icon style, then hands the user and
 * splash flag to AppRootGate. Lifecycle callbacks pause and resume the view model's sensors, and
 * hasPausedOnce keeps a resume from running without an earlier pause. For signed-in users, volume
 * keys on the viewfinder drive zoom or capture.
 */
package com.example

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.auth.AuthManager
import com.example.data.auth.authStateFlow
import com.example.data.model.AppThemeMode
import com.example.data.model.CameraRotationOption
import com.example.data.model.VolumeButtonAction
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same instance outlives rotation; a recreated activity
     * therefore sees sensors paused by the instance it replaces.
     */
    private val mainViewModel: InspectionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity (rotation) follows an instance that paused the shared view model's
        // sensors, so its first onResume resumes them.
        hasPausedOnce = savedInstanceState != null
        // Initial edge-to-edge: transparent bars with light status icons
        val initialBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        // Called before setContent so the first frame already draws behind transparent bars; the
        // effect further down re-applies a style only when the icon choice changes.
        enableEdgeToEdge(
            statusBarStyle = initialBarStyle,
            navigationBarStyle = initialBarStyle
        )
        setContent {
            // Narrow the UI state to the fields used here so unrelated updates don't recompose this subtree.
            val rootChromeFlow = remember(mainViewModel) {
                mainViewModel.uiState
                    .map {
                        RootChromeState(
                            cameraRotation = it.cameraRotation,
                            appThemeMode = it.appThemeMode,
                            currentScreen = it.currentScreen,
                            showPaywallSheet = it.showPaywallSheet
                        )
                    }
                    .distinctUntilChanged()
            }
            // Holds a default RootChromeState until the flow emits, and collection stops while the
            // activity is below STARTED.
            val rootChrome by rootChromeFlow.collectAsStateWithLifecycle(
                initialValue = RootChromeState()
            )
            val auth = remember { Firebase.auth }
            // Seeded with auth.currentUser so a signed-in user is present from the first
            // composition instead of appearing null until the flow's first emission.
            val firebaseUser by authStateFlow(auth)
                .collectAsStateWithLifecycle(initialValue = auth.currentUser)

            // rememberSaveable keeps the splash dismissed across rotation, so the recreated
            // activity does not show it again or restart the sign-in effect.
            var showSplash by rememberSaveable { mutableStateOf(true) }

            // Once the splash is gone and nobody is signed in, try a silent sign-in.
            LaunchedEffect(showSplash) {
                if (!showSplash && auth.currentUser == null) {
                    // The short wait and second check skip the credential prompt if auth gains a
                    // user during the delay.
                    delay(200L)
                    if (auth.currentUser == null) {
                        AuthManager.attemptAutoSignIn(this@MainActivity, CredentialManager.create(this@MainActivity))
                    }
                }
            }

            // Enforcement of rotation preference
            val rotation = rootChrome.cameraRotation
            val appThemeMode = rootChrome.appThemeMode
            
            // Keyed on the rotation value, so it reruns only when that preference changes; the
            // comparison avoids writing requestedOrientation when it already holds the requested
            // value.
            LaunchedEffect(rotation) {
                val requested = when (rootChrome.cameraRotation) {
                    CameraRotationOption.AUTOMATIC -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    CameraRotationOption.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    CameraRotationOption.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                if (requestedOrientation != requested) {
                    requestedOrientation = requested
                }
            }

            val systemIsDark = isSystemInDarkTheme()
            // For example, SYSTEM on a device in dark mode gives true, so the else branch below
            // chooses light icons.
            val isAppEffectivelyDark = when (appThemeMode) {
                AppThemeMode.SYSTEM -> systemIsDark
                AppThemeMode.DARK -> true
                AppThemeMode.LIGHT -> false
            }
            // Light status icons over splash, sign-in, paywall, viewfinder and gallery, and in a dark app theme.
            // In light app UI, prefer dark status icons for contrast on surfaces.
            val useLightStatusIcons = when {
                // The first matching branch wins, so a light app theme on the gallery screen still
                // gets light icons; only other screens fall back to the theme.
                showSplash || firebaseUser == null -> true
                rootChrome.showPaywallSheet -> true
                rootChrome.currentScreen == AppScreen.VIEWFINDER -> true
                rootChrome.currentScreen == AppScreen.GALLERY -> true
                else -> isAppEffectivelyDark
            }

            // Force status bar content to adapt. Apply OS APIs only when the icon bucket changes.
            var lastAppliedLightStatusIcons by remember { mutableStateOf(true) }
            // lastAppliedLightStatusIcons starts at true to match the dark bar style set in
            // onCreate, so a first run that wants light icons makes no call.
            LaunchedEffect(useLightStatusIcons) {
                if (lastAppliedLightStatusIcons != useLightStatusIcons) {
                    lastAppliedLightStatusIcons = useLightStatusIcons
                    val barStyle = if (useLightStatusIcons) {
                        SystemBarStyle.dark(Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                    }
                    enableEdgeToEdge(
                        statusBarStyle = barStyle,
                        navigationBarStyle = barStyle
                    )
                }
            }

            // AppRootGate receives the user and the splash flag; its onDismissSplash callback
            // clears showSplash, which also starts the silent sign-in effect above.
            MyApplicationTheme(appThemeMode = appThemeMode) {
                AppRootGate(
                    viewModel = mainViewModel,
                    currentUser = firebaseUser,
                    showSplash = showSplash,
                    onDismissSplash = { showSplash = false }
                )
            }
        }
    }

    /**
     * Initialized when the activity is constructed, before onCreate overwrites it from
     * savedInstanceState.
     */
    private var hasPausedOnce = false

    override fun onResume() {
        super.onResume()
        // A fresh launch's first onResume follows onCreate with sensors never paused, so
        // resumeSensors runs only after an onPause, in this instance or the one it replaces.
        if (hasPausedOnce) {
            mainViewModel.resumeSensors()
        }
    }

    override fun onPause() {
        super.onPause()
        // Set before pausing so the next onResume of this instance resumes the sensors.
        hasPausedOnce = true
        mainViewModel.pauseSensors()
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        // Signed-out users get the default key handling, so volume keys keep their normal system
        // behaviour.
        if (Firebase.auth.currentUser == null) {
            return super.onKeyDown(keyCode, event)
        }

        // Reads the current snapshot directly, because key events arrive outside composition.
        val state = mainViewModel.uiState.value
        val isVolumeKey = keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP || 
                          keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN
        
        if (isVolumeKey && state.currentScreen == AppScreen.VIEWFINDER) {
            when (state.volumeButtonAction) {
                VolumeButtonAction.ZOOM -> {
                    // Each press moves zoom by 0.15 in either direction, so two up presses add
                    // 0.3; no range check happens here.
                    val delta = if (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP) 0.15f else -0.15f
                    mainViewModel.adjustZoom(delta)
                    // Returning true consumes the event, so the system volume does not change.
                    return true
                }
                VolumeButtonAction.PHOTO_CAPTURE -> {
                    mainViewModel.emitVolumeCaptureTrigger()
                    return true
                }
                VolumeButtonAction.VOLUME -> {
                    // Fall through to default
                }
            }
        }
        // Reached for non-volume keys, for other screens and for the VOLUME action, so the event
        // keeps its default handling.
        return super.onKeyDown(keyCode, event)
    }
}
