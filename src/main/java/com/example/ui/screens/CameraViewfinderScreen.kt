/*
 * The viewfinder: the live CameraX preview with its grid, level, focus reticle, flash, custom text,
 * recording pill and self-timer overlays; the trial pill, torch and camera-tools buttons; the GPS
 * card with zoom presets; the photo/video tabs and voice toggle; the shutter row (gallery button,
 * shutter or record/stop, pause/resume, switch camera); quick controls, manual focus and the
 * add-text dialog. Below the screen are its parts: state readers, controls and overlays.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.media.CamcorderProfile
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.ViewGroup
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.effects.OverlayEffect
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import com.example.R
import com.example.data.db.InspectionEntity
import com.example.data.model.CaptureMode
import com.example.data.model.FocusMode
import com.example.data.watermark.VideoStampOverlayRenderer
import com.example.ui.components.AppMotion
import com.example.ui.components.DigitalCompassOverlay
import com.example.ui.components.GpsLocationHudCard
import com.example.ui.components.PopOnChange
import com.example.ui.components.ProGridAndLevelOverlay
import com.example.ui.components.PulsingDot
import com.example.ui.components.QuickControlsPanel
import com.example.ui.components.bounceClick
import com.example.ui.components.pressScale
import com.example.ui.theme.CyberBorder
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.GlassBorderSubtle
import com.example.ui.theme.GlassHudDark
import com.example.ui.theme.ProBlueBright
import com.example.ui.theme.ProGold
import com.example.ui.theme.ProGoldFill
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.StatusVerified
import com.example.ui.theme.StatusWarning
import com.example.ui.theme.TextDarkGray
import com.example.ui.theme.TextGray
import com.example.ui.theme.cyberOrbitronFamily
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Composes the viewfinder from one collected UiState plus remembered MutableState holders for the
 * camera objects, the overlay thread and the permissions. The holders themselves, not their
 * values, go to the binding task, tap handler, volume-trigger collector and dispose effect. A
 * write by one of them, such as the factory storing the PreviewView, is therefore seen by the
 * others at their next read. Effects then push torch, zoom and manual focus to whichever Camera is
 * current. The children of the viewfinder Box are drawn in the order they are written, so later
 * overlays sit above earlier ones.
 */
@Composable
fun CameraViewfinderScreen(
    viewModel: InspectionViewModel,
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current
) {
    // Observe master UI state controls
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Camera runtime controllers, held as states so the binding task and the controls share them
    val imageCaptureState = remember { mutableStateOf<ImageCapture?>(null) }
    // Starts null. The shutter row and the volume-trigger collector read .value at the moment of a
    // capture, so they always pass whatever VideoCapture the holder holds right then, or null.
    val videoCaptureState = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    // Read once per composition into boundCamera below. Replacing the Camera changes the keys of
    // the torch, zoom and focus effects, so a new binding gets the current settings again.
    val cameraState = remember { mutableStateOf<Camera?>(null) }
    val previewViewRefState = remember { mutableStateOf<PreviewView?>(null) }
    // Delegated so the AndroidView factory can assign it directly. Because the same holder is
    // passed to the binding task and is also an effect key, that assignment reruns the binding
    // effect.
    var previewViewRef by previewViewRefState
    val cameraProviderRefState = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // Written from the provider future's listener on the main executor. Until then it stays null,
    // and the binding effect keyed on it does nothing useful.
    var cameraProviderRef by cameraProviderRefState
    // Overlay rendering thread and handler
    val overlayThreadState = remember { mutableStateOf<HandlerThread?>(null) }
    // The Handler, the OverlayEffect and the renderer live in states so that
    // ensureVideoOverlayInfra can reuse them across rebinds, and so the dispose effect can read
    // whatever is current when the screen leaves.
    val overlayHandlerState = remember { mutableStateOf<Handler?>(null) }
    val activeOverlayEffectState = remember { mutableStateOf<OverlayEffect?>(null) }
    val videoOverlayRendererState = remember { mutableStateOf<VideoStampOverlayRenderer?>(null) }
    // Taken from the composition local once per composition and passed into the click helpers,
    // which call performHapticFeedback before each view-model action.
    val hapticFeedback = LocalHapticFeedback.current

    // Permissions logic
    val context = LocalContext.current
    // Seeded from checkSelfPermission on first composition only. remember keeps the value across
    // recompositions, so later changes arrive only through the two launcher callbacks below, not
    // from a fresh check.
    val hasCameraPermissionState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Delegated view of the camera holder. Setting it to false removes the AndroidView and shows
    // the fallback panel with the grant button.
    var hasCameraPermission by hasCameraPermissionState
    val hasAudioPermissionState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        )
    }
    // The same holder is read by the voice toggle, the shutter row and the volume trigger. Each
    // reads it at click time to decide whether to ask for the microphone or to pass audio
    // permission to the view model.
    var hasAudioPermission by hasAudioPermissionState
    // Unlike camera and audio, this holder has no delegate. It is only read and written through
    // onPermissionsResult, which starts location tracking when it ends up true.
    val hasLocationPermissionState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        )
    }

    // Shutter feedback state
    val shutterFlashAlpha = remember { Animatable(0f) }

    // Updated on every layout size change of the viewfinder Box. Each change is a state write, so
    // only code that reads it recomposes.
    var viewfinderPixelSize by remember { mutableStateOf(IntSize.Zero) }
    // Thumbnail refresh is disabled.
    val capturePreviewThumb: () -> Unit = { }
    // Asks the PreviewView for its current frame each time it is called. It yields null while the
    // view has not been created yet.
    val captureFullPreviewBitmap = { previewViewRef?.bitmap }
    // Wraps the full-frame reader in scaleCapturedPreview, so callers get a frame whose longer
    // side is at most 480 px, or null when no view exists.
    val previewThumbnail: () -> Bitmap? = { scaleCapturedPreview(captureFullPreviewBitmap) }

    // Launcher to request permissions at runtime
    // Refresh both permission-dependent states after the system dismisses the dialog.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { grants: Map<String, Boolean> ->
        val cameraGranted = grants[Manifest.permission.CAMERA] == true
        // A missing key counts as not granted. If the dialog is cancelled and the map comes back
        // empty, camera and audio both become false here, and Pro video is switched off.
        val audioGranted = grants[Manifest.permission.RECORD_AUDIO] == true
        // Always reflect the actual granted state, even when the user denies.
        hasCameraPermission = cameraGranted
        // Both branches write the audio state, so a later voice-toggle tap sees the true result.
        // Only the denied branch also calls setProVideoEnabled(false).
        if (audioGranted) {
            hasAudioPermission = true
        } else {
            // Disable video mode when mic is denied.
            hasAudioPermission = false
            viewModel.setProVideoEnabled(value = false)
        }
        // Location granted here starts the GPS and compass behind the stamp.
        onPermissionsResult(viewModel, hasCameraPermissionState, hasLocationPermissionState, hasAudioPermissionState, grants)
    }
    // The voice toggle asks for the microphone alone.
    val audioPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted -> hasAudioPermission = granted }

    // Store the pixel coordinates where the user last tapped to focus
    val focusTapOffsetState = remember { mutableStateOf<Offset?>(null) }
    // Each tap stores a new Offset. That new value is the key that recreates the reticle
    // animations below, so a second tap restarts the reticle at the new point.
    var focusTapOffset by focusTapOffsetState

    // Shared by the overlay text's long-press, the GPS card's edit-note action and both dialog
    // buttons. Opening and closing the dialog is just this Boolean.
    val showAddTextDialogState = remember { mutableStateOf(false) }
    // The delegate lets lambdas in this function assign true or false directly. Helpers that
    // receive the holder write .value instead.
    var showAddTextDialog by showAddTextDialogState

    // Closes the video overlay effect, its renderer and thread when the viewfinder leaves.
    DisposableEffect(Unit) {
        // Keyed on Unit, so the onDispose block runs once, when the viewfinder leaves composition,
        // not on every camera rebind. It reads the holders at that moment and so tears down
        // whatever overlay objects are current.
        createOverlayDisposableEffect(
            viewModel, activeOverlayEffectState, overlayHandlerState, videoOverlayRendererState, overlayThreadState, this
        )
    }
    // Volume-key presses become a timed capture.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one collector lives for the whole screen. It gets the holders rather
        // than snapshots, so each trigger works with the ImageCapture, VideoCapture and audio
        // permission current at that time.
        viewModel.volumeCaptureTrigger.collect(
            TriggerCaptureCollector(
                viewModel, previewThumbnail, captureFullPreviewBitmap, imageCaptureState, videoCaptureState, hasAudioPermissionState
            )
        )
    }
    // Torch, zoom and manual focus reach the bound camera whenever their state changes.
    val boundCamera = cameraState.value
    // enableTorch returns a future that is not awaited here. Being keyed on boundCamera, the torch
    // state is applied again whenever a new Camera is bound, for example after switching lenses.
    LaunchedEffect(boundCamera, uiState.isTorchOn) { boundCamera?.cameraControl?.enableTorch(uiState.isTorchOn) }
    // The same re-apply rule holds for zoom. A preset from the GPS card changes uiState.zoomRatio,
    // and this effect forwards it to the camera.
    LaunchedEffect(boundCamera, uiState.zoomRatio) { boundCamera?.cameraControl?.setZoomRatio(uiState.zoomRatio) }
    // Runs on focus-mode, ratio or camera changes, but acts only in FocusMode.MANUAL. Dragging the
    // slider in any other mode leaves the lens alone.
    LaunchedEffect(boundCamera, uiState.focusMode, uiState.manualFocusRatio) {
        if (boundCamera != null && uiState.focusMode == FocusMode.MANUAL) applyManualFocus(boundCamera, uiState.manualFocusRatio)
    }
    // Each capture flashes the frame white.
    LaunchedEffect(uiState.shutterFlashCount) {
        // The zero check keeps the first composition from flashing. Each later increment of the
        // counter restarts this effect, cancelling any fade still running.
        if (uiState.shutterFlashCount == 0) return@LaunchedEffect
        // Example: the count goes from 3 to 4. Alpha jumps to 0.85, then falls to 0 over 220 ms.
        // The overlay below is composed only while alpha is above 0.01.
        shutterFlashAlpha.snapTo(0.85f)
        shutterFlashAlpha.animateTo(0f, tween(durationMillis = 220))
    }

    // The permission-gated preview, the HUD and the overlays share this full-size container. The
    // binding effect inside it reruns on any change of its seven keys.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Launch camera binding dynamically when parameters, modes, or permissions change
        LaunchedEffect(
            hasCameraPermission,
            uiState.isBackCamera,
            uiState.captureMode,
            uiState.photoQuality,
            uiState.videoQuality,
            previewViewRef,
            cameraProviderRef
        ) {
            // The effect is keyed on previewViewRef and cameraProviderRef, which are both null
            // until the AndroidView factory runs and the provider future completes. The task skips
            // binding until then, and the key change reruns the effect once both are set.
            CameraBindingTask(
                uiState, viewModel, lifecycleOwner, hasCameraPermissionState, cameraProviderRefState,
                previewViewRefState, videoCaptureState, activeOverlayEffectState, cameraState,
                overlayHandlerState, imageCaptureState, videoOverlayRendererState, overlayThreadState
            ).run()
        }

        // Live viewfinder frame.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { viewfinderPixelSize = it }
                .clip(RoundedCornerShape(4.dp))
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // The preview exists only while camera permission is true. If the permission becomes
            // false, the AndroidView leaves composition, and a later grant creates a new
            // PreviewView through the factory.
            if (hasCameraPermission) {
                // The factory runs once per insertion of this node. The pointerInput keys restart
                // the gesture block whenever focus mode, tap action, capture mode or capturing
                // state change, so TapToFocusHandler is rebuilt with the uiState of that
                // composition instead of an older one.
                AndroidView(
                    factory = { ctx ->
                        PreviewView(ctx).apply {
                            // MATCH_PARENT makes the native view fill the Compose slot that
                            // fillMaxSize gives it.
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            // FILL_CENTER scales the camera stream to cover the view and crops the
                            // overflow, so the stream fills the frame edge to edge and no bars
                            // show.
                            scaleType = PreviewView.ScaleType.FILL_CENTER
                            // COMPATIBLE makes PreviewView render through a TextureView instead of
                            // a SurfaceView.
                            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                            // Written before the provider is known. The binding effect sees a new
                            // previewViewRef and runs again, while the provider is still null.
                            previewViewRef = this
                            // getInstance returns a future. The listener runs on the main executor
                            // after it completes, so get() there returns without blocking, and the
                            // state write happens on the main thread.
                            val providerFuture = ProcessCameraProvider.getInstance(ctx)
                            providerFuture.addListener(
                                { cameraProviderRef = providerFuture.get() },
                                ContextCompat.getMainExecutor(ctx)
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = 1f }
                        .pointerInput(
                            uiState.focusMode,
                            uiState.screenTapAction,
                            uiState.captureMode,
                            uiState.isCapturing
                        ) {
                            // Tap to focus and meter at the touched point, or to capture
                            TapToFocusHandler(
                                uiState, viewModel, previewThumbnail, captureFullPreviewBitmap, imageCaptureState,
                                videoCaptureState, hasAudioPermissionState, previewViewRefState, cameraState,
                                focusTapOffsetState
                            )(this)
                        }
                )
            } else {
                // Fallback state shown until permissions are granted
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color(0xFF0F172A), Color(0xFF020617))
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Shown instead of the preview while hasCameraPermission is false. Its button
                    // asks for all four permissions through requestCameraPermissions.
                    Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally)
                    {
                        Icon(
                            imageVector = Icons.Filled.Shield,
                            contentDescription = "Permissions Required",
                            modifier = Modifier.size(56.dp),
                            tint = CyberCyan
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                        Text(
                            text = "Camera, Mic & GPS Access",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = spaceGroteskFamily
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = "Grant camera, microphone, and GPS permissions for live pro camera capture and telemetry stamping.",
                            color = Color(0xFF94A3B8),
                            fontSize = 13.sp,
                            fontFamily = spaceGroteskFamily,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(18.dp))
                        // The launcher's callback, not this button, updates the permission states.
                        // The panel stays until the result marks the camera as granted.
                        Button(
                            onClick = { requestCameraPermissions(permissionLauncher) },
                            colors = ButtonDefaults.buttonColors(containerColor = CyberCyan),
                            modifier = Modifier.testTag("grant_permissions_button"),
                            content = CameraViewfinderScreenSingletons.grantPermissionsButtonLabel
                        )
                    }
                }
            }

            // Interactive Pro Grid & Level Overlay
            ProGridAndLevelOverlay(
                gridMode = uiState.gridMode,
                isLevelEnabled = uiState.isCameraLevelEnabled,
                tiltDegrees = uiState.tiltDegrees
            )

            // Camera Focus/Exposure Reticle View tracking focusTapOffset
            val targetOffset = focusTapOffset
            // Null until the first tap, so no reticle is composed before then. After its fade the
            // reticle stays composed at alpha 0 until the next tap.
            if (targetOffset != null) {
                // The density converts the 28 dp half-size into pixels, because the tap Offset is
                // in pixels of the preview.
                val density = LocalDensity.current
                val squareSize = 56.dp
                // Half the reticle size, used to center it on the tap point
                val halfSizePx = with(density) { 28.dp.toPx() }

                // Animation values keyed by focus tap so each tap restarts them
                val scaleAnim = remember(targetOffset) { Animatable(1.48f) }
                // Alpha starts fully opaque for each new tap point, and the effect below fades it
                // out.
                val alphaAnim = remember(targetOffset) { Animatable(1f) }

                // Runs per tap. The scale shrinks from 1.48 to 0.86 over 240 ms in a child
                // coroutine, while the parent holds for 2200 ms and then fades over 450 ms. The
                // reticle is visible for about 2.65 s. A new tap cancels this whole sequence,
                // child included.
                LaunchedEffect(targetOffset) {
                    scaleAnim.snapTo(1.48f)
                    alphaAnim.snapTo(1f)
                    launch {
                        scaleAnim.animateTo(
                            targetValue = 0.86f,
                            animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing)
                        )
                    }
                    // The hold counts from the tap, not from the end of the scale animation,
                    // because the scale runs in parallel in the launched child.
                    delay(2200)
                    alphaAnim.animateTo(0f, animationSpec = tween(durationMillis = 450))
                }

                // The lambda form of offset is evaluated during layout. Example: a tap at (300,
                // 500) px at density 3 gives halfSizePx 84, so the box's top-left corner is at
                // (216, 416) and its center is on the tap.
                Box(
                    modifier = Modifier
                        .offset {
                            IntOffset(
                                x = (targetOffset.x - halfSizePx).roundToInt(),
                                y = (targetOffset.y - halfSizePx).roundToInt()
                            )
                        }
                        .size(squareSize)
                        .graphicsLayer {
                            // graphicsLayer scales around the layer center by default, so the
                            // growing and shrinking keeps the reticle centered on the tap point
                            // rather than on its corner.
                            scaleX = scaleAnim.value
                            scaleY = scaleAnim.value
                            // The values are read inside the layer block, so each animation frame
                            // only redraws the layer and does not recompose the Box.
                            alpha = alphaAnim.value
                        }
                        .border(
                            width = 2.dp,
                            color = StatusWarning,
                            shape = RoundedCornerShape(10.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The 6 dp dot marks the exact center of the reticle, which is the tapped
                    // point.
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(StatusWarning)
                    )
                }
            }

            // Dynamic shutter capture flash overlay
            if (shutterFlashAlpha.value > 0.01f) {
                // shutterFlashAlpha.value is read in composition by the if above, so this block
                // recomposes on every frame of the fade. Below 0.01 the white box is removed.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .applyShutterFlash(shutterFlashAlpha)
                        .background(Color.White)
                )
            }

            // ── Custom overlay text ─────────────────────────────────────────────
            // Shown whenever customOverlayText is not blank. Long-press opens the editor.
            AnimatedVisibility(
                visible = uiState.customOverlayText.isNotBlank(),
                enter = fadeIn(tween(180)) + scaleIn(tween(180), initialScale = 0.92f),
                exit  = fadeOut(tween(140)) + scaleOut(tween(140), targetScale = 0.92f),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 16.dp, top = 74.dp, end = 16.dp)
            ) {
                    // The text follows uiState.customOverlayText live. It is tinted CyberCyan with
                    // a black shadow so it stays readable over bright frames. Letter spacing comes
                    // from uiState.customTextSpacing, read as sp.
                    Text(
                        text  = uiState.customOverlayText,
                        style = TextStyle(
                            color          = CyberCyan,
                            fontSize       = 13.sp,
                            fontFamily     = spaceGroteskFamily,
                            fontWeight     = FontWeight.Bold,
                            letterSpacing  = uiState.customTextSpacing.sp,
                            textAlign      = TextAlign.Center,
                            shadow         = Shadow(Color.Black, blurRadius = 6f)
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .pointerInput(Unit) {
                                // pointerInput(Unit) never restarts, which works here because the
                                // lambda only writes through the remembered dialog holder and
                                // reads no uiState.
                                detectTapGestures(onLongPress = { showAddTextDialog = true })
                            }
                    )
            }

            // Recording Status Indicator
            AnimatedVisibility(
                visible = uiState.isRecordingVideo,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 36.dp),
                enter = fadeIn(tween(180)) + scaleIn(tween(200), initialScale = 0.85f),
                exit  = fadeOut(tween(150)) + scaleOut(tween(150), targetScale = 0.85f)
            ) {
                // Receives the whole uiState. The pill recomposes on every tick of
                // recordingDurationSeconds while recording.
                RecordingStatusPill(uiState)
            }

            // ── Video Finalizing Indicator ──────────────────────────────────────
            AnimatedVisibility(
                visible = uiState.isFinalizingVideo,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 64.dp), // Below recording indicator
                enter = fadeIn(tween(120)),
                exit  = fadeOut(tween(140)),
                content = CameraViewfinderScreenSingletons.videoSavingPill
            )

            // ── Top chrome: trial pill, torch, camera tools ────────────────────
            val torchInteraction = remember { MutableInteractionSource() }
            // The colors are kept as State objects and passed on unread, so the helpers that draw
            // the buttons are the ones that read them. All animate over 180 ms when torch or tools
            // state flips.
            val torchBg = animateColorAsState(if (uiState.isTorchOn) ProGoldFill else GlassHudDark, tween(180), label = "torch_bg")
            val torchBorder = animateColorAsState(if (uiState.isTorchOn) ProGold else GlassBorderSubtle, tween(180), label = "torch_border")
            val torchTint = animateColorAsState(if (uiState.isTorchOn) ProGold else Color.White, tween(180), label = "torch_tint")
            val toolsBg = animateColorAsState(if (uiState.isProToolsExpanded) ProGoldFill else GlassHudDark, tween(180), label = "tools_bg")
            val toolsBorder = animateColorAsState(if (uiState.isProToolsExpanded) ProGold else GlassBorderSubtle, tween(180), label = "tools_border")
            val toolsTint = animateColorAsState(if (uiState.isProToolsExpanded) ProGold else Color.White, tween(180), label = "tools_tint")
            // The rotation uses a spring instead of a tween. Because ToolsIcon reads it inside
            // graphicsLayer, the spin redraws the icon without recomposing it.
            val toolsRotation = animateFloatAsState(if (uiState.isProToolsExpanded) 90f else 0f, AppMotion.snappySpring, label = "tools_spin")
            // statusBarsPadding keeps the top chrome below the status bar. The compass is placed
            // under the button row inside the same column.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 8 dp spacing separates the trial pill or spacer, the torch and the tools
                // button, which together fill the full width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // While not unlocked, weight(1f) lets the pill take all width left of the two
                    // 48 dp buttons.
                    AnimatedVisibility(visible = !uiState.isProUnlocked, modifier = Modifier.weight(1f)) {
                        TrialStatusPill(hapticFeedback, viewModel, uiState)
                    }
                    // Once unlocked the pill is gone, and this spacer takes the same weight so the
                    // torch and tools buttons stay pinned to the right edge.
                    if (uiState.isProUnlocked) Spacer(Modifier.weight(1f))
                    // The lowercase name does not make this a composable factory. It emits an
                    // IconButton straight into this Row.
                    torchToggleButton(torchInteraction, hapticFeedback, viewModel, torchBg, torchBorder, uiState, torchTint)
                    // The background and border colors are read through readToolsBg and
                    // readToolsBorder in composition, so their animation recomposes this button.
                    // The icon's spin is read later in ToolsIcon.
                    IconButton(
                        onClick = { toggleProToolsWithHaptic(hapticFeedback, viewModel) },
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(readToolsBg(toolsBg))
                            .border(1.dp, readToolsBorder(toolsBorder), CircleShape)
                            .testTag("pro_tools_button")
                    ) { ToolsIcon(uiState, toolsRotation, toolsTint) }
                }
                // Composed only when the compass is enabled. Turning it off removes the overlay
                // and shrinks the column.
                if (uiState.isCompassEnabled) compassOverlay(uiState)
            }

            // ── Bottom: GPS card, mode tabs, capture row ───────────────────────
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The card, with its zoom and label pills, goes with the preview: without the camera
                // permission it would cover the fallback's Grant Permissions button.
                if (hasCameraPermission) GpsLocationHudCard(
                    telemetry = uiState.telemetry,
                    customLabel = uiState.customLabel,
                    customLogoBitmap = uiState.customLogoBitmap,
                    customOverlayText = uiState.customOverlayText,
                    stampLanguage = uiState.stampLanguage,
                    zoomRatio = uiState.zoomRatio,
                    onSelectZoom = { onZoomPresetSelected(hapticFeedback, viewModel, it) },
                    onEditNoteClick = { openAddTextDialog(showAddTextDialogState) }
                )
                // AnimatedContent hands each child its own target value. The outgoing child keeps
                // rendering the old branch while it fades, even though uiState has already
                // changed.
                AnimatedContent(targetState = uiState.isRecordingVideo, label = "mode_row") { recording ->
                    ModeRowContent(uiState, viewModel, audioPermissionLauncher, hasAudioPermissionState, recording)
                }
                // Same pattern as the mode row: during the transition the recording and standby
                // rows are both composed for a moment, each drawing the branch of its own
                // recording argument.
                AnimatedContent(targetState = uiState.isRecordingVideo, label = "capture_row") { recording ->
                    CaptureRowContent(
                        uiState, hapticFeedback, viewModel, context, capturePreviewThumb, captureFullPreviewBitmap,
                        imageCaptureState, videoCaptureState, hasAudioPermissionState, recording
                    )
                }
            }

            // Large Digital Countdown Number, composed after the HUD so that it and its CANCEL
            // are drawn above it
            AnimatedVisibility(
                visible = uiState.countdownRemaining > 0,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(tween(160)),
                exit  = fadeOut(tween(140))
            ) {
                // Composed after the bottom HUD, so its dim layer and cancel button take touches
                // over the capture row while the count is above zero.
                CountdownOverlay(uiState, viewModel)
            }

            // ── Camera tools: quick controls and manual focus over a dismiss scrim ──
            if (uiState.isProToolsExpanded) proToolsScrim(viewModel)
            // The scrim above is composed only while expanded and disappears at once on collapse,
            // while this panel still fades out over 140 ms.
            AnimatedVisibility(
                visible = uiState.isProToolsExpanded,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(12.dp),
                enter = fadeIn(tween(180)),
                exit = fadeOut(tween(140))
            ) {
                // The quick controls come first and the manual-focus slider sits under them,
                // inside one animated block so both fade together.
                Column {
                    QuickControlsContent(uiState, viewModel)
                    ManualFocusContent(uiState, viewModel)
                }
            }
        }
    }

    // ── Add text on image ──────────────────────────────────────────────────
    if (showAddTextDialog) {
        // Remembered inside the if, so the draft is created fresh from the current overlay text
        // each time the dialog opens, and it is dropped when the dialog closes. Typing changes
        // only the draft until APPLY is pressed.
        val draftText = remember { mutableStateOf(uiState.customOverlayText) }
        // Dismissing by back or outside tap only hides the dialog. The draft is discarded, and the
        // overlay text keeps its previous value.
        AlertDialog(
            onDismissRequest = { dismissAddTextDialog(showAddTextDialogState) },
            title = CameraViewfinderScreenSingletons.textDialogTitle,
            text = { AddTextFields(draftText) },
            confirmButton = { ConfirmOverlayTextButton(viewModel, draftText, showAddTextDialogState) },
            dismissButton = { DismissAddTextDialogButton(showAddTextDialogState) },
            containerColor = CyberDarkBg,
            titleContentColor = Color.White
        )
    }
}

/** Manual focus: the slider's 0..1 runs from the lens's nearest focus to infinity. */
@OptIn(ExperimentalCamera2Interop::class)
private fun applyManualFocus(camera: Camera, ratio: Float) {
    // The characteristic is in diopters, the reciprocal of meters. A missing value returns without
    // any change.
    val nearest = Camera2CameraInfo.from(camera.cameraInfo)
        .getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: return
    // Autofocus is switched off so the fixed distance holds. Example: nearest 10 diopters (10 cm)
    // and ratio 0.25 give 7.5 diopters, about 13 cm. Ratio 1 gives 0 diopters, which is infinity.
    // Setting captureRequestOptions replaces the options set earlier through this control, and the
    // returned future is not awaited.
    Camera2CameraControl.from(camera.cameraControl).captureRequestOptions = CaptureRequestOptions.Builder()
        .setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
        .setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, (1f - ratio) * nearest)
        .build()
}

/**
 * Stores each new layout size in the given holder. It is the holder-based form of the
 * onSizeChanged call used on the viewfinder Box.
 */
private fun Modifier.onViewfinderSizeChanged(viewfinderPixelSize: MutableState<IntSize>): Modifier = onSizeChanged {
    viewfinderPixelSize.value = it
}

/**
 * Builds the same kind of preview view as the inline factory, but through holders, and without
 * setting layout params. The provider listener here catches exceptions from get().
 */
private fun createPreviewView(
    ctx: Context,
    previewViewRef: MutableState<PreviewView?>,
    cameraProviderRef: MutableState<ProcessCameraProvider?>
): PreviewView =
    PreviewView(ctx).apply {
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
        // The view is stored before the provider future completes, so a reader may find the view
        // while the provider holder is still null.
        previewViewRef.value = this

        val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
        // If provider initialization fails, get() throws. The error is logged and the provider
        // holder stays null, so the binding task keeps skipping.
        cameraProviderFuture.addListener({
            try {
                cameraProviderRef.value = cameraProviderFuture.get()
            } catch (e: Exception) {
                Log.e("CameraViewfinder", "CameraProvider error: ${e.message}", e)
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

// Flips the preview horizontally when mirroring is on.
private fun Modifier.applyMirrorScale(uiState: UiState): Modifier = graphicsLayer {
    // scaleX of -1 flips the layer around its center, so the mirrored frame stays in place.
    scaleX = if (uiState.isMirrorEnabled) -1f else 1f
}

/**
 * Asks for camera, microphone and both location levels in one dialog. If the user allows only
 * approximate location, the result has FINE false and COARSE true. onPermissionsResult checks FINE
 * alone, so location tracking does not start in that case.
 */
private fun requestCameraPermissions(permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    permissionLauncher.launch(
        arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
}

// Centers the focus reticle box on the tap position.
private fun Modifier.applyReticleOffset(tap: Offset, halfBox: Float): Modifier = offset {
    // Same math as the inline reticle: the tap point minus half the box size, rounded to whole
    // pixels, so the box is centered on the tap.
    IntOffset(
        (tap.x - halfBox).roundToInt(),
        (tap.y - halfBox).roundToInt()
    )
}

/**
 * Both values are read inside the layer block, so the animations update in the draw phase without
 * recomposition.
 */
private fun Modifier.applyReticleStyle(
    reticleScale: Animatable<Float, AnimationVector1D>,
    reticleAlpha: Animatable<Float, AnimationVector1D>
): Modifier = graphicsLayer {
    scaleX = reticleScale.value
    scaleY = reticleScale.value
    alpha = reticleAlpha.value
}

/**
 * The alpha is read inside graphicsLayer, so the fade redraws only this layer.
 */
private fun Modifier.applyShutterFlash(shutterFlashAlpha: Animatable<Float, AnimationVector1D>): Modifier = graphicsLayer {
    alpha = shutterFlashAlpha.value
}

/**
 * Unlike the inline overlay text, this label opens the editor on a plain tap through bounceClick,
 * not on a long-press. It wraps at most two lines.
 */
@Composable
private fun AnimatedVisibilityScope.CustomOverlayLabel(
    uiState: UiState,
    showAddTextDialog: MutableState<Boolean>
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xAA0A0E17))
            .border(1.dp, Color(0x4000E5FF), RoundedCornerShape(10.dp))
            .bounceClick(
                scale = 0.95f,
                onClick = {
                    showAddTextDialog.value = true
                }
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = uiState.customOverlayText,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = spaceGroteskFamily,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}

// Recording status pill, with its elapsed time, paused state and segment count.

@Composable
private fun AnimatedVisibilityScope.RecordingStatusPill(uiState: UiState) {
    // Integer division and remainder split the seconds. Example: 125 s gives mins 2 and secs 5,
    // shown as "REC 02:05". Minutes do not roll into hours, so 3725 s shows as 62:05.
    val mins = uiState.recordingDurationSeconds / 60
    val secs = uiState.recordingDurationSeconds % 60
    // Paused turns the pill gold and swaps the pulsing dot for a pause icon.
    val isPaused = uiState.isRecordingPaused

    // The two background colors cross-fade over 200 ms when pause is toggled, and the border below
    // does the same.
    val pillBg by animateColorAsState(
        targetValue = if (isPaused) Color(0xE61A1609) else Color(0xCCDC2626),
        animationSpec = tween(200),
        label = "rec_pill_bg"
    )
    val pillBorder by animateColorAsState(
        targetValue = if (isPaused) ProGold else Color(0x55FFFFFF),
        animationSpec = tween(200),
        label = "rec_pill_border"
    )

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(pillBg)
            .border(1.2.dp, pillBorder, RoundedCornerShape(18.dp))
            .padding(horizontal = 13.dp, vertical = 6.dp)
            .testTag("video_recording_status_pill"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and the dot share the 7 dp spacer after them, so the label does not move when
        // pause is toggled.
        if (isPaused) {
            Icon(
                imageVector = Icons.Default.Pause,
                contentDescription = "Recording Paused",
                modifier = Modifier.size(13.dp),
                tint = ProGold
            )
        } else {
            PulsingDot(Color.White, 8.dp)
        }
        Spacer(Modifier.width(7.dp))

        // Locale.US keeps the digits ASCII on every device. %02d pads to two digits but never
        // cuts, so 100 minutes shows as "100:00".
        val statusLabel = String.format(
            Locale.US,
            "%s %02d:%02d",
            if (isPaused) "PAUSED" else "REC",
            mins, secs
        )

        Text(
            text = statusLabel,
            color = if (isPaused) ProGold else Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = robotoMonoFamily
        )
        // The CLIP badge appears only from the second segment on. A single uninterrupted recording
        // shows just the timer.
        if (uiState.recordingSegmentCount > 1) {
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isPaused) ProGoldFill else Color(0x40000000))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    "CLIP ${uiState.recordingSegmentCount}",
                    color = if (isPaused) ProGold else Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = robotoMonoFamily
                )
            }
        }
    }
}

// ── Manual Focus Slider ────────────────────────────────────────────────

@Composable
private fun AnimatedVisibilityScope.ManualFocusContent(
    uiState: UiState,
    viewModel: InspectionViewModel
) {
    // The Slider's default range is 0 to 1, the range applyManualFocus expects. Moving it only
    // reports the value to the view model. The screen's LaunchedEffect, keyed on
    // uiState.manualFocusRatio, sends it to the lens, and only in FocusMode.MANUAL.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(GlassHudDark)
            .border(1.dp, GlassBorderSubtle, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "MF",
            color = ProGold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = robotoMonoFamily
        )
        Spacer(Modifier.width(8.dp))
        // "Near" on the left and "∞" on the right match the mapping: ratio 0 is the nearest focus
        // distance and ratio 1 is infinity.
        Text(text = "Near", color = Color(0xFF94A3B8), fontSize = 10.sp)
        Slider(
            value = uiState.manualFocusRatio,
            onValueChange = { viewModel.setManualFocusRatio(it) },
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = ProGold,
                activeTrackColor = ProGold
            )
        )
        Text(text = "∞", color = Color(0xFF94A3B8), fontSize = 12.sp)
    }
}

/**
 * A plain cross-fade, 180 ms in and 140 ms out, for AnimatedContent blocks that use it.
 */
private val AnimatedContentTransitionScope<*>.manualFocusTransition: ContentTransform
    get() {
        return fadeIn(tween(180)) togetherWith fadeOut(tween(140))
    }

/**
 * Branches on recordingActive, the AnimatedContent target, rather than on
 * uiState.isRecordingVideo. That way each child keeps its own branch through the transition.
 */
@Composable
private fun AnimatedContentScope.ModeRowContent(
    uiState: UiState,
    viewModel: InspectionViewModel,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasAudioPermissionState: MutableState<Boolean>,
    recordingActive: Boolean,
) {
    if (recordingActive) {
        // The paused state drives the chip colors and picks which hint string is shown next to the
        // clip number.
        val isPaused = uiState.isRecordingPaused
        // Recording chip: clip counter plus paused / multishot hint
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (isPaused) ProGoldFill else Color(0xFF12161E))
                    .border(1.dp, if (isPaused) ProGold else GlassBorderSubtle, RoundedCornerShape(18.dp))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the segment count even when it is 1, unlike the top pill, which hides the
                // count below 2.
                Text(
                    text = "CLIP ${uiState.recordingSegmentCount}",
                    color = if (isPaused) ProGold else StatusDanger,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = robotoMonoFamily
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (isPaused) {
                        stringResource(R.string.video_paused_hint)
                    } else {
                        stringResource(R.string.video_multishot_hint)
                    },
                    color = if (isPaused) Color.White else Color(0xFFCBD5E1),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = spaceGroteskFamily
                )
            }
        }
    } else {
        // ── Capture mode switcher ─────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xFF0A0C10))
                    .border(1.2.dp, Color(0xCCFFFFFF), RoundedCornerShape(24.dp))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One tab per CaptureMode constant, in declaration order. Adding an enum value
                // adds a tab, with a test tag taken from its name.
                CaptureMode.entries.forEach { mode ->
                    val isSelected = uiState.captureMode == mode
                    // Each tab gets its own three color animations, keyed by position inside the
                    // loop. Selecting a tab cross-fades its text, fill and border to gold over 180
                    // ms while the old tab fades back.
                    val tabColor by animateColorAsState(
                        targetValue = if (isSelected) ProGold else Color(0xFFB4BDCB),
                        animationSpec = tween(180),
                        label = "mode_tab_color"
                    )
                    val tabBg by animateColorAsState(
                        targetValue = if (isSelected) ProGoldFill else Color.Transparent,
                        animationSpec = tween(180),
                        label = "mode_tab_bg"
                    )
                    val tabBorder by animateColorAsState(
                        targetValue = if (isSelected) ProGold else Color.Transparent,
                        animationSpec = tween(180),
                        label = "mode_tab_border"
                    )
                    // Clicks are disabled while uiState.isRecordingVideo is true, so the mode
                    // cannot change mid-recording. The click lambda is remembered per (viewModel,
                    // mode), so recompositions reuse it. The test tag comes from the enum name,
                    // for example "mode_video_button" for VIDEO.
                    Text(
                        text = mode.label,
                        color = tabColor,
                        fontSize = 12.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                        fontFamily = spaceGroteskFamily,
                        letterSpacing = 0.6.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(tabBg)
                            .border(1.dp, tabBorder, RoundedCornerShape(20.dp))
                            .bounceClick(
                                !uiState.isRecordingVideo,
                                0.92f,
                                onClick = remember(viewModel, mode) {
                                    {
                                        // Only the mode change is sent. The binding effect keyed
                                        // on uiState.captureMode rebinds the camera once the view
                                        // model updates the state.
                                        viewModel.setCaptureMode(mode)
                                    }
                                }
                            )
                            .padding(horizontal = 20.dp, vertical = 6.dp)
                            .testTag("mode_${mode.name.lowercase()}_button")
                    )
                }
            }

            // Inline record controls, revealed to the right of the tab bar only in video mode.
            AnimatedVisibility(
                visible = uiState.captureMode == CaptureMode.VIDEO,
                enter = fadeIn(animationSpec = tween(durationMillis = 180), initialAlpha = 0.0f) +
                        expandHorizontally(animationSpec = tween(200)),
                exit = fadeOut(animationSpec = tween(140), targetAlpha = 0.0f) +
                        shrinkHorizontally(animationSpec = tween(160))
            ) {
                // Appears only in video mode and expands from the right of the tab bar. The voice
                // toggle is its only content.
                recordingControls(uiState, permissionLauncher, viewModel, hasAudioPermissionState)
            }
        }
    }
}

/**
 * Forwards its arguments unchanged to VoiceToggleButton. It exists so the AnimatedVisibility
 * content has a single call.
 */
@Composable fun AnimatedVisibilityScope.recordingControls(
    uiState: UiState,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: InspectionViewModel,
    hasAudioPermissionState: MutableState<Boolean>,
) {
    VoiceToggleButton(uiState, permissionLauncher, viewModel, hasAudioPermissionState)
}

/**
 * Unlike ModeRowContent, this fixed list shows just PHOTO and VIDEO, whatever other modes exist.
 * Its tabs have no disabled state while recording.
 */
@Composable
fun CaptureModeTabSelector(
    activeMode: CaptureMode,
    inspectionViewModel: InspectionViewModel
) {
    val modes = listOf(CaptureMode.PHOTO, CaptureMode.VIDEO)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.58f))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        modes.forEach { modeItem ->
            val isSelected = activeMode == modeItem
            // The selected tab gets an 18 % tint of the verified color. The others stay
            // transparent with a faint white border.
            val tabBg = animateColorAsState(
                targetValue = if (isSelected) {
                    StatusVerified.copy(alpha = 0.18f)
                } else {
                    Color.Transparent
                },
                animationSpec = tween(180),
                label = "tab_bg"
            )
            val tabBorder = animateColorAsState(
                targetValue = if (isSelected) StatusVerified else Color.White.copy(alpha = 0.36f),
                animationSpec = tween(180),
                label = "tab_border"
            )
            val tabColor = animateColorAsState(
                targetValue = if (isSelected) StatusVerified else Color.White,
                animationSpec = tween(180),
                label = "tab_color"
            )

            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(tabBg.value)
                    .border(1.dp, tabBorder.value, RoundedCornerShape(18.dp))
                    .bounceClick(onClick = { inspectionViewModel.setCaptureMode(modeItem) })
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (modeItem == CaptureMode.PHOTO) "PHOTO" else "VIDEO",
                    color = tabColor.value,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = spaceGroteskFamily
                )
            }
        }
    }
}

/**
 * The permission is read from the holder at tap time. When it is missing, the system dialog opens
 * and the screen's audio launcher stores the result, but the toggle is not flipped. After a grant
 * the user taps once more to toggle.
 */
@Composable
fun AnimatedVisibilityScope.VoiceToggleButton(
    currentUiState: UiState,
    audioLauncher: ManagedActivityResultLauncher<String, Boolean>,
    inspectionViewModel: InspectionViewModel,
    hasAudioPermission: MutableState<Boolean>
) {
    // Translucent green when recording audio, translucent red when muted
    val voiceBg = animateColorAsState(
        targetValue = if (currentUiState.recordAudioEnabled) {
            Color(0x2E22C55E)
        } else {
            Color(0x2EFF3D71)
        },
        animationSpec = tween(180),
        label = "voice_bg"
    )
    // The accent drives both the border and the icon tint, green while audio is on and red while
    // muted.
    val voiceAccent = animateColorAsState(
        targetValue = if (currentUiState.recordAudioEnabled) StatusVerified else StatusDanger,
        animationSpec = tween(180),
        label = "voice_accent"
    )

    Row(
        modifier = Modifier
            .padding(start = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(voiceBg.value)
            .border(1.dp, voiceAccent.value, RoundedCornerShape(16.dp))
            .bounceClick(
                scale = 0.92f,
                enabled = !currentUiState.isRecordingVideo,
                onClick = {
                    // Ask for the microphone permission first; only toggle once it is granted
                    if (!hasAudioPermission.value) {
                        audioLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        inspectionViewModel.toggleRecordAudio()
                    }
                }
            )
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .testTag("voice_record_toggle_button"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (currentUiState.recordAudioEnabled) Icons.Default.Mic else Icons.Default.MicOff,
            contentDescription = "Voice Record Toggle",
            modifier = Modifier.size(13.dp),
            tint = voiceAccent.value
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = if (currentUiState.recordAudioEnabled) "Voice" else "Muted",
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = spaceGroteskFamily
        )
    }
}

/**
 * The incoming content fades and grows from 92 % over 200 to 220 ms, while the outgoing content
 * fades and shrinks to 94 % over 150 ms.
 */
fun AnimatedContentTransitionScope<CaptureMode?>.videoRecordTransition(): ContentTransform {
    return (fadeIn(animationSpec = tween(200), initialAlpha = 0.0f) +
            scaleIn(initialScale = 0.92f, animationSpec = tween(220))) togetherWith
            (fadeOut(animationSpec = tween(150), targetAlpha = 0.0f) +
             scaleOut(targetScale = 0.94f, animationSpec = tween(150)))
}

// Content of the capture-controls AnimatedContent inside CameraViewfinderScreen.
// While recording it draws the pause/resume, stop and camera-switch buttons;
// otherwise the gallery thumbnail, the shutter and the camera-switch button.
@Composable
internal fun AnimatedContentScope.CaptureRowContent(
    uiState: UiState,
    hapticFeedback: HapticFeedback,
    viewModel: InspectionViewModel,
    context: Context,
    capturePreviewThumb: () -> Unit,
    captureFullPreviewBitmap: () -> Bitmap?,
    imageCapture: MutableState<ImageCapture?>,
    videoCapture: MutableState<VideoCapture<Recorder>?>,
    hasAudioPermission: MutableState<Boolean>,
    isRecording: Boolean
) {
    // The caller passes isRecording as the AnimatedContent target. The recording branch draws
    // pause, stop and flip, and the other branch draws gallery, shutter and flip.
    if (isRecording) {
        // CONTROL ZONE: Pause/Resume, Stop and Flip
        val isPaused = uiState.isRecordingPaused
        // These interaction sources are remembered inside the branch, so they are made again each
        // time recording starts.
        val pauseInteraction = remember { MutableInteractionSource() }
        val stopInteraction = remember { MutableInteractionSource() }
        val recSwitchInteraction = remember { MutableInteractionSource() }

        // The flip icon turns 180 degrees when the front camera is active and back to 0 for the
        // rear. Both switch buttons use this same mapping.
        val recSwitchRotation by animateFloatAsState(
            targetValue = if (uiState.isBackCamera) 0f else 180f,
            animationSpec = AppMotion.snappySpring,
            label = "rec_camera_switch_spin"
        )

        // The three pause colors fade to gold over 200 ms while paused, marking the paused clip
        // both on the button and in its label.
        val pauseBg by animateColorAsState(
            targetValue = if (isPaused) ProGoldFill else Color(0xFF141820),
            animationSpec = tween(200),
            label = "pause_btn_bg"
        )
        val pauseBorder by animateColorAsState(
            targetValue = if (isPaused) ProGold else Color(0xCCFFFFFF),
            animationSpec = tween(200),
            label = "pause_btn_border"
        )
        val pauseIconTint by animateColorAsState(
            targetValue = if (isPaused) ProGold else Color.White,
            animationSpec = tween(200),
            label = "pause_icon_tint"
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 1. PAUSE / RESUME Button
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // pressScale and clickable share one interaction source, and indication is null.
                // The press feedback is the shrink to 89 %, not a ripple.
                Box(
                    modifier = Modifier
                        .pressScale(pauseInteraction, 0.89f)
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(pauseBg)
                        .border(1.8.dp, pauseBorder, CircleShape)
                        .clickable(
                            interactionSource = pauseInteraction,
                            indication = null,
                            onClick = {
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                viewModel.togglePauseRecording()
                            }
                        )
                        .testTag("video_pause_resume_button"),
                    contentAlignment = Alignment.Center
                ) {
                    // Cycle between Play Triangle & Pause double vertical bars symbols
                    // 200ms cross-fade between Pause/Play states
                    AnimatedContent(
                        targetState = isPaused,
                        transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(200)) },
                        label = "pause_resume_icon"
                    ) { paused ->
                        Box(Modifier.size(24.dp)) {
                            if (paused) {
                                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = pauseIconTint)
                            } else {
                                Icon(Icons.Default.Pause, contentDescription = null, tint = pauseIconTint)
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(if (isPaused) R.string.video_resume_label else R.string.video_pause_label),
                    color = if (isPaused) ProGold else Color(0xFFE2E8F0),
                    fontFamily = robotoMonoFamily,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    letterSpacing = 0.8.sp
                )
            }

            // 2. STOP & SAVE Button
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // This stop button and the standby shutter both carry the "shutter_button" tag. A
                // test that finds the center button by that tag hits whichever row is composed.
                Box(
                    modifier = Modifier
                        .pressScale(stopInteraction, 0.89f)
                        .size(60.dp)
                        .clip(CircleShape)
                        .background(Color.Black)
                        .border(2.5.dp, StatusDanger, CircleShape)
                        .clickable(
                            interactionSource = stopInteraction,
                            indication = null,
                            onClick = {
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                viewModel.stopRecording()
                            }
                        )
                        .testTag("shutter_button"),
                    contentAlignment = Alignment.Center
                ) {
                    // Square recording-stop geometry symbol
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(StatusDanger)
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.video_stop_label),
                    color = StatusDanger,
                    fontFamily = robotoMonoFamily,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    letterSpacing = 0.8.sp
                )
            }

            // 3. FLIP / SWITCH CAMERA Button (Allowed during recording!)
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Switching during a recording calls the same switchCamera as the standby button.
                Box(
                    modifier = Modifier
                        .pressScale(recSwitchInteraction, 0.88f)
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF141820))
                        .border(1.5.dp, Color(0x88FFFFFF), CircleShape)
                        .clickable(
                            interactionSource = recSwitchInteraction,
                            indication = null,
                            onClick = {
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                viewModel.switchCamera()
                            }
                        )
                        .testTag("switch_camera_button"),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Cameraswitch,
                        contentDescription = "Switch Camera While Recording",
                        modifier = Modifier.size(24.dp).graphicsLayer {
                            rotationZ = recSwitchRotation
                        },
                        tint = Color.White
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.video_flip_label),
                    color = Color(0xFFE2E8F0),
                    fontFamily = robotoMonoFamily,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    letterSpacing = 0.8.sp
                )
            }
        }
    } else {
        // STANDBY BUTTONS ROW
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 1. Latest thumbnail, popping when a new capture lands
            val pastInspections = uiState.pastInspections
            // The first entry is treated as the latest. On an empty list this is null, and the
            // gallery button shows its placeholder.
            val latestInspection: InspectionEntity? = pastInspections.firstOrNull()
            // Saved items plus saves still in progress. Example: 12 stored and 1 pending gives a
            // badge of 13.
            val galleryCount = pastInspections.size + uiState.pendingSavesCount
            // The key pairs the newest item's id, or 0 on an empty list, with the shutter count.
            // The button pops when either changes, so a capture pops it at once and the arrival of
            // the saved item pops it again.
            PopOnChange(
                Pair(latestInspection?.id ?: 0L, uiState.shutterFlashCount),
                Modifier,
                1.16f
            ) {
                GalleryButtonContent(viewModel, uiState.optimisticGalleryThumb, latestInspection, galleryCount, context)
            }

            // 2. CENTER focus pivot
            // Spring-driven shutter press scale
            // animateColorAsState for ring + center fill morph
            val centerInteraction = remember { MutableInteractionSource() }
            // Fed by the clickable's interaction source below, so the scale reacts to the real
            // press state of the shutter.
            val isCenterPressed by centerInteraction.collectIsPressedAsState()
            val shutterScale by animateFloatAsState(
                targetValue = if (isCenterPressed) 0.89f else 1.0f,
                animationSpec = AppMotion.bouncySpring,
                label = "shutterScale"
            )
            // The mode decides the shutter's look: red ring and a 58 dp red core in video, white
            // ring and a 62 dp white core in photo.
            val isVideoMode = uiState.captureMode == CaptureMode.VIDEO
            val ringColor by animateColorAsState(
                targetValue = if (isVideoMode) StatusDanger else Color.White,
                animationSpec = tween(220),
                label = "shutterRingColor"
            )
            val innerFill by animateColorAsState(
                targetValue = if (isVideoMode) StatusDanger else Color.White,
                animationSpec = tween(220),
                label = "shutterInnerColor"
            )
            val innerSize by animateDpAsState(
                targetValue = if (isVideoMode) 58.dp else 62.dp,
                animationSpec = AppMotion.quickDpSpring,
                label = "shutterInnerSize"
            )
            // Disabled while isCapturing, so a second tap cannot start an overlapping capture.
            // Each tap first runs capturePreviewThumb, then passes the current capture use cases,
            // the audio permission and the frame reader to onShutterPressed.
            Box(
                modifier = Modifier
                    .scale(shutterScale)
                    .size(76.dp)
                    .clip(CircleShape)
                    .background(Color.Black)
                    .border(2.5.dp, ringColor, CircleShape)
                    .clickable(
                        interactionSource = centerInteraction,
                        indication = null,
                        enabled = !uiState.isCapturing,
                        onClick = {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            capturePreviewThumb()
                            viewModel.onShutterPressed(
                                imageCapture.value,
                                videoCapture.value,
                                hasAudioPermission.value,
                                captureFullPreviewBitmap
                            )
                        }
                    )
                    .testTag("shutter_button"),
                contentAlignment = Alignment.Center
            ) {
                // While capturing, a spinner replaces the inner disc inside the ring.
                if (uiState.isCapturing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(38.dp),
                        color = ProBlueBright,
                        strokeWidth = 3.dp
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(innerSize)
                            .clip(CircleShape)
                            .background(innerFill)
                    )
                }
            }

            // 3. Rotate Swap camera icon
            // IconButton gives role=Button for TalkBack
            val switchInteraction = remember { MutableInteractionSource() }
            val switchSpin by animateFloatAsState(
                targetValue = if (uiState.isBackCamera) 0f else 180f,
                animationSpec = AppMotion.snappySpring,
                label = "camera_switch_spin"
            )
            // The IconButton and pressScale share one interaction source, so the icon shrinks on
            // press as well.
            IconButton(
                onClick = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    viewModel.switchCamera()
                },
                modifier = Modifier
                    .pressScale(switchInteraction, 0.88f)
                    .size(50.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF141820))
                    .border(1.dp, GlassBorderSubtle, CircleShape)
                    .testTag("switch_camera_button"),
                interactionSource = switchInteraction
            ) {
                Icon(
                    imageVector = Icons.Default.Cameraswitch,
                    contentDescription = null,
                    modifier = Modifier.graphicsLayer {
                        rotationZ = switchSpin
                    },
                    tint = Color.White
                )
            }
        }
    }
}

// Camera viewfinder screen helpers: reading animated and stateful values for the
// capture, flash, camera-switch, compass and pro-tools controls, plus their tap
// handlers and overlay composables.
fun closeQuickGallery(viewModel: InspectionViewModel) {
    // Passes false to openQuickGallery, the same call the gallery button makes with no argument.
    viewModel.openQuickGallery(false)
}

/**
 * These readers return State.value. When called in composition they register a read, so a change
 * in the State recomposes the caller.
 */
private fun readPressed(pressedState: State<Boolean>): Boolean {
    return pressedState.value
}

private fun readScale(scaleState: State<Float>): Float {
    return scaleState.value
}

private fun readRingColor(ringColorState: State<Color>): Color {
    return ringColorState.value
}

private fun readInnerColor(innerColorState: State<Color>): Color {
    return innerColorState.value
}

private fun readInnerSize(innerSizeState: State<Dp>): Dp {
    return innerSizeState.value
}

/**
 * Passes the values each holder has at this moment to triggerActionWithTimer, so a null use case
 * is passed as null.
 */
fun triggerCaptureOnLongPress(hapticFeedback: HapticFeedback, viewModel: InspectionViewModel, capturePreviewThumb: () -> Bitmap?, captureFullPreviewBitmap: () -> Bitmap?, imageCapture: MutableState<ImageCapture?>, videoCapture: MutableState<VideoCapture<Recorder>?>, hasAudioPermission: MutableState<Boolean>) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    viewModel.triggerActionWithTimer(
        imageCapture = readImageCapture(imageCapture),
        videoCapture = readVideoCapture(videoCapture),
        hasAudioPermission = readAudioPermission(hasAudioPermission),
        capturePreviewThumb = capturePreviewThumb,
        captureFullPreviewBitmap = captureFullPreviewBitmap
    )
}

private fun readSwitchRotation(switchRotationState: State<Float>): Float {
    return switchRotationState.value
}

/**
 * Unlike the on-screen switch buttons, this calls toggleCameraFacing and uses the lighter
 * TextHandleMove haptic.
 */
fun toggleCameraWithHaptic(hapticFeedback: HapticFeedback, viewModel: InspectionViewModel) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    viewModel.toggleCameraFacing()
}

/**
 * The rotation is read inside graphicsLayer through readSwitchRotation, so the spin redraws the
 * icon without recomposing it.
 */
@Composable
private fun switchCameraIcon(switchRotation: State<Float>) {
    Icon(
        Icons.Default.Cameraswitch,
        "Switch Camera Front/Back",
        modifier = Modifier
            .size(22.dp)
            .graphicsLayer { rotationZ = readSwitchRotation(switchRotation) },
        tint = Color.White
    )
}

/**
 * The dim layer fills the screen. A tap anywhere on it collapses the tools panel, with no ripple.
 */
@Composable
private fun proToolsScrim(viewModel: InspectionViewModel) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x52000000))
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) { viewModel.collapseProTools() }
            .testTag("pro_tools_dismiss_scrim")
    )
}

private fun readTorchBg(torchBgState: State<Color>): Color {
    return torchBgState.value
}

private fun readTorchBorder(torchBorderState: State<Color>): Color {
    return torchBorderState.value
}

private fun readTorchTint(torchTintState: State<Color>): Color {
    return torchTintState.value
}

/**
 * Reads the three animated colors in composition through the readers, so every frame of a 180 ms
 * torch fade recomposes this button. The icon and its content description follow
 * uiState.isTorchOn.
 */
@Composable
private fun torchToggleButton(torchInteraction: MutableInteractionSource, hapticFeedback: HapticFeedback, viewModel: InspectionViewModel, torchBg: State<Color>, torchBorder: State<Color>, uiState: UiState, torchTint: State<Color>) {
    IconButton(
        onClick = {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            viewModel.toggleTorch()
        },
        modifier = Modifier
            .pressScale(torchInteraction, scale = 0.88f)
            .size(48.dp)
            .clip(CircleShape)
            .background(readTorchBg(torchBg))
            .border(1.dp, readTorchBorder(torchBorder), CircleShape)
            .testTag("torch_toggle_button"),
        interactionSource = torchInteraction
    ) {
        Icon(
            imageVector = if (uiState.isTorchOn) Icons.Default.FlashOn else Icons.Default.FlashOff,
            contentDescription = if (uiState.isTorchOn) "Flashlight On" else "Flashlight Off",
            modifier = Modifier.size(21.dp),
            tint = readTorchTint(torchTint)
        )
    }
}

@Composable
private fun compassOverlay(uiState: UiState) {
    // The compass can grow to the full width of the top column but no wider than 220 dp. It shows
    // the azimuth and cardinal direction from uiState.
    DigitalCompassOverlay(
        azimuthDegrees = uiState.compassAzimuthDegrees,
        cardinalDirection = uiState.compassCardinal,
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 220.dp)
    )
}

private fun readToolsBg(toolsBgState: State<Color>): Color {
    return toolsBgState.value
}

private fun readToolsBorder(toolsBorderState: State<Color>): Color {
    return toolsBorderState.value
}

private fun readToolsTint(toolsTintState: State<Color>): Color {
    return toolsTintState.value
}

private fun readToolsRotation(toolsRotationState: State<Float>): Float {
    return toolsRotationState.value
}

/**
 * Flips the tools panel and plays a light haptic. The panel, its scrim and the tools button colors
 * all follow isProToolsExpanded.
 */
fun toggleProToolsWithHaptic(hapticFeedback: HapticFeedback, viewModel: InspectionViewModel) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    viewModel.toggleProToolsExpanded()
}

/**
 * State-driven tint + rotation for the Tools icon. The rotation is read inside
 * the icon's own graphicsLayer block.
 */
@Composable
private fun ToolsIcon(
    uiState: UiState,
    toolsRotation: State<Float>,
    toolsTint: State<Color>
) {
    Icon(
        imageVector = Icons.Default.Tune,
        contentDescription = if (uiState.isProToolsExpanded) "Collapse Camera Tools" else "Expand Camera Tools",
        modifier = Modifier
            .size(21.dp)
            .graphicsLayer { rotationZ = toolsRotation.value },
        tint = toolsTint.value
    )
}

/**
 * The totals 10 and 1 are written into the text, and only the remaining counts come from uiState.
 * Example: 7 photos and 1 video left shows "Free Trial: 7/10 Photos • 1/1 Video left".
 */
@Composable
fun AnimatedVisibilityScope.TrialStatusPill(
    hapticFeedback: HapticFeedback,
    viewModel: InspectionViewModel,
    uiState: UiState
) {
    // A 999 dp radius is clamped to half the height, which gives fully rounded ends at any width.
    val pillShape = RoundedCornerShape(999.dp)
    // The 48 dp outer box matches the torch and tools buttons, so the row lines up. The whole
    // pill, chip included, opens the paywall.
    Box(
        modifier = Modifier
            .height(48.dp)
            .bounceClick(scale = 0.95f) { onUpgradeClick(hapticFeedback, viewModel) }
            .testTag("trial_status_pill"),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier
                .clip(pillShape)
                .background(Color(0xB8090B10))
                .border(1.dp, Color(0x26FFFFFF), pillShape)
                .padding(start = 12.dp, end = 6.dp, top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // maxLines = 1 keeps the pill one line tall. The weight measures the text after the
            // UPGRADE chip, so text too long for the rest of the width is cut with an ellipsis.
            Text(
                text = "Free Trial: ${uiState.freePhotosRemaining}/10 Photos • ${uiState.freeVideosRemaining}/1 Video left",
                modifier = Modifier.weight(1f, fill = false),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = spaceGroteskFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0xFF2563EB))
                    .padding(horizontal = 9.dp, vertical = 3.dp)
                    .testTag("trial_upgrade_chip")
            ) {
                Text(
                    text = stringResource(R.string.trial_upgrade_chip),
                    color = Color.White,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = spaceGroteskFamily
                )
            }
        }
    }
}

// Quick-controls content shown in the viewfinder, the add-text field and related handlers.

private fun onUpgradeClick(hapticFeedback: HapticFeedback, viewModel: InspectionViewModel) {
    // Plays a light haptic, then asks the view model to open the paywall.
    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    viewModel.openPaywall()
}

@Composable
private fun AnimatedVisibilityScope.QuickControlsContent(
    uiState: UiState,
    viewModel: InspectionViewModel
) {
    // The current values go in as plain arguments and each change comes back through a view-model
    // method reference. The panel shows aspect ratio, grid, timer, shutter sound and level as
    // uiState has them.
    QuickControlsPanel(
        uiState.aspectRatio,
        uiState.gridMode,
        uiState.timerOption,
        uiState.isShutterSoundEnabled,
        uiState.isCameraLevelEnabled,
        onCycleRatio = viewModel::cycleAspectRatio,
        onCycleGrid = viewModel::cycleGridMode,
        onCycleTimer = viewModel::cycleTimerOption,
        onToggleSound = viewModel::toggleShutterSound,
        onToggleLevel = viewModel::toggleCameraLevel,
        onAllSettingsClick = {
            viewModel.collapseProTools()
            viewModel.navigateTo(AppScreen.SETTINGS)
        },
        modifier = Modifier.padding(top = 10.dp)
    )
}

/**
 * Only hides the dialog. The draft lives in the dialog's remembered state and is discarded with
 * it.
 */
private fun dismissAddTextDialog(showAddTextDialog: MutableState<Boolean>) {
    showAddTextDialog.value = false
}

@Composable
private fun AddTextFields(draftText: MutableState<String>) {
    // The explanation sits above the single text field, which edits only the draft holder.
    Column {
        Text(
            "This text will appear on your captured photo and GPS watermark note.",
            color = Color(0xFF94A3B8),
            fontSize = 12.sp,
            fontFamily = spaceGroteskFamily
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = draftText.value,
            onValueChange = { draftText.value = it },
            modifier = Modifier.fillMaxWidth().testTag("add_text_input"),
            placeholder = { Text("e.g., North side, Zone A", color = TextDarkGray) },
            trailingIcon = {
                if (draftText.value.isNotEmpty()) {
                    // Shown only while the draft has text. It empties the draft, not the applied
                    // overlay text.
                    IconButton(onClick = { draftText.value = "" }) {
                        Icon(Icons.Default.Clear, "Clear", tint = TextGray)
                    }
                }
            },
            maxLines = 3,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = CyberCyan,
                unfocusedBorderColor = CyberBorder
            )
        )
    }
}

// The add-text dialog buttons, the preview-streaming wait, and the video profile support
// check.
private val videoProfileSupportCache = ConcurrentHashMap<String, Boolean>()

/**
 * Closes without applying. The overlay keeps its old text because only the draft was edited.
 */
@Composable
private fun DismissAddTextDialogButton(showAddTextDialogState: MutableState<Boolean>) {
    var showAddTextDialog by showAddTextDialogState

    TextButton(
        onClick = { showAddTextDialog = false }
    ) {
        Text("DISMISS")
    }
}

/**
 * Sends the draft as it is, including an empty or blank one. A blank result hides the overlay
 * text, because that overlay is visible only for non-blank text.
 */
@Composable
private fun ConfirmOverlayTextButton(
    viewModel: InspectionViewModel,
    draftTextState: MutableState<String>,
    showAddTextDialogState: MutableState<Boolean>
) {
    val draftText by draftTextState
    var showAddTextDialog by showAddTextDialogState

    Button(
        onClick = {
            viewModel.setCustomOverlayText(draftText)
            showAddTextDialog = false
        },
        colors = ButtonDefaults.buttonColors(containerColor = CyberCyan)
    ) {
        Text("APPLY")
    }
}

/**
 * Suspends until the [PreviewView] reports [PreviewView.StreamState.STREAMING] or [timeoutMs]
 * elapses, then waits a further 45 ms.
 */
private suspend fun awaitPreviewStreaming(
    previewView: PreviewView,
    timeoutMs: Long = 380L
) {
    // Default timings: if the stream reaches STREAMING within 380 ms, the wait ends at once, plus
    // 45 ms. If the stream is already STREAMING when called, the observer never resumes, so the
    // caller waits the full 380 ms plus 45 ms, about 425 ms.
    withTimeoutOrNull(timeoutMs) {
        suspendCancellableCoroutine<Unit> { continuation ->
            // Only a stream that was not yet running when the wait started resumes the caller
            var waitingForStream =
                previewView.previewStreamState.value != PreviewView.StreamState.STREAMING
            // The observer removes itself before resuming, so no later state change can resume the
            // continuation twice.
            val observer = object : Observer<PreviewView.StreamState> {
                override fun onChanged(value: PreviewView.StreamState) {
                    if (value == PreviewView.StreamState.STREAMING && waitingForStream) {
                        waitingForStream = false
                        previewView.previewStreamState.removeObserver(this)
                        continuation.resume(Unit)
                    }
                }
            }
            // LiveData needs observeForever on the main thread, so this function must be called
            // from there.
            previewView.previewStreamState.observeForever(observer)
            // Runs when withTimeoutOrNull cancels the wait, so an observer from a wait that timed
            // out does not stay registered.
            continuation.invokeOnCancellation {
                previewView.previewStreamState.removeObserver(observer)
            }
        }
    }
    // The 45 ms pause follows both outcomes, streaming or timeout.
    delay(45L)
}

/**
 * Results are cached per camera ID in a process-wide map, so each lens is checked once. The
 * qualities are tried in order, 720p, 1080p, 480p, HIGH, LOW, and the check stops at the first
 * match.
 */
internal fun hasSupportedVideoProfiles(cameraInfo: CameraInfo): Boolean {
    return try {
        val cameraId = Camera2CameraInfo.from(cameraInfo).cameraId

        // Return immediately from cache
        val cached = videoProfileSupportCache[cameraId]
        // A stored false is returned as well. Only a missing entry falls through to the device
        // check.
        if (cached != null) return cached

        val supportedQualities = listOf(
            CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_HIGH,
            CamcorderProfile.QUALITY_LOW
        )

        // On Android 12 and up, getAll returns the encoder profiles or null, and a quality counts
        // only when it has at least one video profile.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            supportedQualities.any { quality ->
                val profiles = CamcorderProfile.getAll(cameraId, quality)
                profiles != null && profiles.videoProfiles.isNotEmpty()
            }
        } else {
            // Below Android 12, hasProfile needs a numeric camera ID. A non-numeric ID returns
            // true without storing a cache entry.
            val numericId = cameraId.toIntOrNull() ?: return true
            supportedQualities.any { quality ->
                CamcorderProfile.hasProfile(numericId, quality)
            }
        }
        videoProfileSupportCache[cameraId] = result
        result
    } catch (e: Exception) {
        // Any exception during the check also gives true, and nothing is cached, so the next call
        // checks again.
        true
    }
}

// State readers and writers for the camera viewfinder screen's camera objects, permission
// results and the video overlay setup, plus a helper that scales down a captured preview bitmap.
private fun collapseProTools(viewModel: InspectionViewModel) {
    // Collapses the tools panel through the view model and nothing else.
    viewModel.collapseProTools()
}

/**
 * These readers and writers only get and set .value on the holder they receive, so the permission
 * logic can work with holders passed from the screen.
 */
private fun readCameraPermission(state: MutableState<Boolean>) = state.value

private fun writeCameraPermission(state: MutableState<Boolean>, granted: Boolean) {
    state.value = granted
}

private fun readLocationPermission(state: MutableState<Boolean>) = state.value

private fun writeLocationPermission(state: MutableState<Boolean>, granted: Boolean) {
    state.value = granted
}

private fun readAudioPermission(state: MutableState<Boolean>) = state.value

private fun writeAudioPermission(state: MutableState<Boolean>, granted: Boolean) {
    state.value = granted
}

/**
 * For each of camera, fine location and audio, a missing key keeps the current value and a present
 * key replaces it. Example: a map with only CAMERA=true leaves location and audio as they were.
 */
private fun onPermissionsResult(
    viewModel: InspectionViewModel,
    cameraPermission: MutableState<Boolean>,
    locationPermission: MutableState<Boolean>,
    audioPermission: MutableState<Boolean>,
    permissions: Map<String, Boolean>
) {
    writeCameraPermission(
        cameraPermission,
        permissions[Manifest.permission.CAMERA] ?: readCameraPermission(cameraPermission)
    )
    writeLocationPermission(
        locationPermission,
        permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: readLocationPermission(locationPermission)
    )
    writeAudioPermission(
        audioPermission,
        permissions[Manifest.permission.RECORD_AUDIO] ?: readAudioPermission(audioPermission)
    )
    // Tracking starts whenever fine location is true after the result, including when it was
    // already granted before the dialog.
    if (readLocationPermission(locationPermission)) {
        viewModel.startLocationTracking()
    }
}

/**
 * Same get/set pattern for the camera objects, view refs, sizes and overlay parts. Each writer
 * replaces the holder's value, which notifies everything that read it.
 */
private fun readCamera(state: MutableState<Camera?>) = state.value

private fun writeCamera(state: MutableState<Camera?>, camera: Camera?) {
    state.value = camera
}

private fun readImageCapture(state: MutableState<ImageCapture?>) = state.value

private fun writeImageCapture(state: MutableState<ImageCapture?>, capture: ImageCapture?) {
    state.value = capture
}

private fun readVideoCapture(state: MutableState<VideoCapture<Recorder>?>) = state.value

private fun writeVideoCapture(state: MutableState<VideoCapture<Recorder>?>, capture: VideoCapture<Recorder>?) {
    state.value = capture
}

private fun readActiveOverlayEffect(state: MutableState<OverlayEffect?>) = state.value

private fun writeActiveOverlayEffect(state: MutableState<OverlayEffect?>, effect: OverlayEffect?) {
    state.value = effect
}

private fun readCameraProvider(state: MutableState<ProcessCameraProvider?>) = state.value

private fun writeCameraProvider(state: MutableState<ProcessCameraProvider?>, provider: ProcessCameraProvider?) {
    state.value = provider
}

private fun readPreviewView(state: MutableState<PreviewView?>) = state.value

private fun writePreviewView(state: MutableState<PreviewView?>, view: PreviewView?) {
    state.value = view
}

private fun readViewfinderPixelSize(state: MutableState<IntSize>) = state.value

private fun writeViewfinderPixelSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

private fun readFocusTapOffset(state: MutableState<Offset?>) = state.value

private fun writeFocusTapOffset(state: MutableState<Offset?>, offset: Offset?) {
    state.value = offset
}

private fun readShowAddTextDialog(state: MutableState<Boolean>) = state.value

private fun writeShowAddTextDialog(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}

private fun readVideoOverlayRenderer(state: MutableState<VideoStampOverlayRenderer?>) = state.value

private fun writeVideoOverlayRenderer(
    state: MutableState<VideoStampOverlayRenderer?>,
    renderer: VideoStampOverlayRenderer?
) {
    state.value = renderer
}

private fun readOverlayThread(state: MutableState<HandlerThread?>) = state.value

private fun writeOverlayThread(state: MutableState<HandlerThread?>, thread: HandlerThread?) {
    state.value = thread
}

private fun readOverlayHandler(state: MutableState<Handler?>) = state.value

private fun writeOverlayHandler(state: MutableState<Handler?>, handler: Handler?) {
    state.value = handler
}

// Creates the overlay thread, handler and renderer once and reuses them afterwards.
internal fun ensureVideoOverlayInfra(
    viewModel: InspectionViewModel,
    overlayHandler: MutableState<Handler?>,
    videoOverlayRenderer: MutableState<VideoStampOverlayRenderer?>,
    overlayThread: MutableState<HandlerThread?>
): Pair<Handler, VideoStampOverlayRenderer> {
    // The existing objects are reused only when both handler and renderer are present. Otherwise a
    // new thread, handler and renderer are all built and replace the holders' contents.
    val existingHandler = readOverlayHandler(overlayHandler)
    val existingRenderer = readVideoOverlayRenderer(videoOverlayRenderer)
    if (existingHandler != null && existingRenderer != null) {
        return existingHandler to existingRenderer
    }
    // An exception that escapes the thread is logged instead of reaching the default handler. The
    // thread itself still ends.
    val thread = HandlerThread("VideoOverlayThread").apply {
        uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, throwable ->
            Log.w("CameraViewfinder", "Recovered VideoOverlayThread error: ${throwable.message}")
        }
        // The thread must be started before thread.looper is read, because a HandlerThread has no
        // looper until it runs.
        start()
    }
    val handler = Handler(thread.looper)
    // The renderer comes from the view model, and the handler runs on the new thread's looper. The
    // returned pair is what the caller posts overlay work to.
    val renderer = viewModel.createVideoStampRenderer()
    writeOverlayThread(overlayThread, thread)
    writeOverlayHandler(overlayHandler, handler)
    writeVideoOverlayRenderer(videoOverlayRenderer, renderer)
    return handler to renderer
}

/**
 * Registers the teardown for the DisposableEffect. The dispose step gets the holders, not their
 * values, so it handles the objects current at disposal, including ones created after the effect
 * started.
 */
private fun createOverlayDisposableEffect(
    viewModel: InspectionViewModel,
    activeOverlayEffect: MutableState<OverlayEffect?>,
    overlayHandler: MutableState<Handler?>,
    videoOverlayRenderer: MutableState<VideoStampOverlayRenderer?>,
    overlayThread: MutableState<HandlerThread?>,
    scope: DisposableEffectScope
): DisposableEffectResult = scope.onDispose {
    OverlayDisposeEffect(
        viewModel = viewModel,
        activeOverlayEffect = activeOverlayEffect,
        overlayHandler = overlayHandler,
        videoOverlayRenderer = videoOverlayRenderer,
        overlayThread = overlayThread
    ).dispose()
}

/**
 * Gives the full-size frame of whatever PreviewView the holder has, or null when there is none.
 */
private fun readPreviewBitmap(previewViewRef: MutableState<PreviewView?>): Bitmap? {
    return readPreviewView(previewViewRef)?.bitmap
}

private fun scaleCapturedPreview(
    captureFullPreviewBitmap: () -> Bitmap?
): Bitmap? {
    // A null frame returns null, so callers must handle the case where the view is not ready yet.
    val bitmap = captureFullPreviewBitmap() ?: return null
    val maxDimension = 480
    // Frames with both sides at most 480 px are returned unchanged, and nothing is recycled.
    if (bitmap.width <= maxDimension && bitmap.height <= maxDimension) return bitmap
    val ratio = bitmap.width.toFloat() / bitmap.height.toFloat()
    // The longer side becomes 480 and the other keeps the aspect ratio. Example: 1080x1920 gives
    // ratio 0.5625, so 270x480. 1920x1080 gives 480x270. A square 1000x1000 takes the width
    // branch, so 480x480.
    val targetWidth = if (bitmap.width >= bitmap.height) {
        maxDimension
    } else {
        (maxDimension * ratio).roundToInt().coerceAtLeast(1)
    }
    val targetHeight = if (bitmap.width >= bitmap.height) {
        (maxDimension / ratio).roundToInt().coerceAtLeast(1)
    } else {
        maxDimension
    }
    return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true).also {
        // Once a new scaled copy exists, the full-size frame is recycled, so callers must not keep
        // the bitmap they passed in through the reader.
        if (it !== bitmap && !bitmap.isRecycled) bitmap.recycle()
    }
}

// Dimmed full-screen overlay showing the capture countdown with a cancel button.
@Composable
private fun AnimatedVisibilityScope.CountdownOverlay(uiState: UiState, viewModel: InspectionViewModel) {
    // The translucent black layer dims the preview behind the number while the countdown runs.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x55000000)),
        contentAlignment = Alignment.Center
    ) {
        // The number and the cancel button are stacked and centered on the screen.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Keyed on countdownRemaining, so every change replays the pop. The 140 ms exit
            // finishes before the 220 ms enter.
            AnimatedContent(
                targetState = uiState.countdownRemaining,
                transitionSpec = {
                    // Each new number pops in from a larger scale and shrinks away on exit.
                    (scaleIn(
                        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
                        initialScale = 1.45f
                    ) + fadeIn(animationSpec = tween(durationMillis = 180))) togetherWith
                        (scaleOut(
                            animationSpec = tween(durationMillis = 140),
                            targetScale = 0.72f
                        ) + fadeOut(animationSpec = tween(durationMillis = 140)))
                },
                label = "countdown_pop",
                content = CameraViewfinderScreenSingletons.countdownNumber
            )
            // Cancel only calls cancelCountdown. The overlay goes away when
            // uiState.countdownRemaining is no longer above zero.
            TextButton(
                onClick = { viewModel.cancelCountdown() },
                content = CameraViewfinderScreenSingletons.countdownCancelButtonLabel
            )
        }
    }
}

/**
 * Plays a light haptic, then sets the preset. The screen's zoom effect forwards the new
 * uiState.zoomRatio to the camera.
 */
private fun onZoomPresetSelected(hapticFeedback: HapticFeedback, viewModel: InspectionViewModel, ratio: Float) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    viewModel.setZoomPreset(ratio)
}

/**
 * Called by the GPS card's edit-note action. It opens the same dialog as the long-press on the
 * overlay text.
 */
private fun openAddTextDialog(showAddTextDialog: MutableState<Boolean>) {
    showAddTextDialog.value = true
}

// The content of the gallery button, showing the
// optimistic thumbnail, the latest item's preview or a placeholder icon, plus the gallery count badge.
@Composable
fun GalleryButtonContent(
    viewModel: InspectionViewModel,
    optimisticThumb: Bitmap?,
    latestItem: InspectionEntity?,
    galleryCount: Int,
    context: Context
) {
    // The thumbnail is chosen in order: an optimistic bitmap that is not recycled, then the latest
    // item's watermarked file, then a placeholder icon. The count badge is drawn over any of them
    // when above zero.
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF141820))
            .border(1.2.dp, Color(0x52FFFFFF), RoundedCornerShape(14.dp))
            .bounceClick(scale = 0.9f) { viewModel.openQuickGallery() }
            .testTag("gallery_button"),
        contentAlignment = Alignment.Center
    ) {
        // A recycled bitmap cannot be drawn, so the check skips a thumbnail whose bitmap has
        // already been freed and falls back to the stored item.
        if (optimisticThumb != null && !optimisticThumb.isRecycled) {
            // Keyed on the bitmap instance, so the conversion runs once per thumbnail, not on
            // every recomposition.
            val bitmap = remember(optimisticThumb) { optimisticThumb.asImageBitmap() }
            Image(
                bitmap = bitmap,
                contentDescription = "Quick Gallery",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else if (latestItem != null && latestItem.watermarkedPath.isNotBlank()) {
            // Small, low-cost preview request for the button thumbnail
            val request = remember(latestItem.watermarkedPath) {
                // Remembered per file path. The request asks Coil for about 144 px, allows an
                // inexact size, and uses RGB_565, which stores 2 bytes per pixel instead of 4 and
                // has no alpha. The image fades in over 100 ms.
                ImageRequest.Builder(context)
                    .data(File(latestItem.watermarkedPath))
                    .size(144)
                    .precision(Precision.INEXACT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .crossfade(100)
                    .build()
            }
            AsyncImage(
                model = request,
                contentDescription = "Quick Gallery",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The play badge appears only when mediaType is exactly "VIDEO". It is drawn over the
            // thumbnail at the center of the box.
            if (latestItem.mediaType == "VIDEO") {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(Color(0xAA000000)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Video",
                        modifier = Modifier.size(14.dp),
                        tint = Color.White
                    )
                }
            }
        } else {
            Icon(
                imageVector = Icons.Default.PhotoLibrary,
                contentDescription = "Open Quick Gallery",
                modifier = Modifier.size(22.dp),
                tint = Color.White
            )
        }

        // Hidden at zero. Because pending saves are counted, the badge can show before the first
        // saved item is listed.
        if (galleryCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xD90A0D12))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = galleryCount.toString(),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = robotoMonoFamily,
                    lineHeight = 10.sp
                )
            }
        }
    }
}
