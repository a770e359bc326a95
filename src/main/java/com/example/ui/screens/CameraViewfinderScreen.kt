package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.effects.OverlayEffect
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.components.ProGridAndLevelOverlay
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.cyberOrbitronFamily
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.StatusWarning
import com.example.ui.viewmodel.InspectionViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun CameraViewfinderScreen(
    viewModel: InspectionViewModel,
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current
) {
    // Observe master UI state controls
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Camera runtime controllers
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    var camera by remember { mutableStateOf<Camera?>(null) }
    var previewViewRef by remember { mutableStateOf<PreviewView?>(null) }
    var cameraProviderRef by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // Overlay rendering thread and handler
    var overlayThread by remember { mutableStateOf<HandlerThread?>(null) }
    var overlayHandler by remember { mutableStateOf<Handler?>(null) }
    var activeOverlayEffect by remember { mutableStateOf<OverlayEffect?>(null) }
    var videoOverlayRenderer by remember { mutableStateOf<Any?>(null) }

    // Permissions logic
    val context = LocalContext.current
    // Permission is read once, on first composition. The remember has no key, so later
    // recompositions do not re-check it, and only the launcher callback updates it.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    var hasAudioPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        )
    }

    // Shutter feedback state
    val shutterFlashAlpha = remember { Animatable(0f) }

    // Updated on every layout pass with the frame's full pixel size. This is measured before the
    // clip, which does not change the size.
    var viewfinderPixelSize by remember { mutableStateOf(IntSize.Zero) }
    // Thumbnail refresh is disabled.
    val capturePreviewThumb: () -> Unit = { }
    // Returns null before the PreviewView exists or before it has rendered a frame.
    val captureFullPreviewBitmap = { previewViewRef?.bitmap }

    // Launcher to request permissions at runtime
    // Refresh both permission-dependent states after the system dismisses the dialog.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { grants: Map<String, Boolean> ->
        val cameraGranted = grants[Manifest.permission.CAMERA] == true
        // The grants map has no entry for a permission that was not requested, and comparing with
        // true treats both missing and false as denied.
        val audioGranted = grants[Manifest.permission.RECORD_AUDIO] == true
        // Always reflect the actual granted state, even when the user denies.
        hasCameraPermission = cameraGranted
        if (audioGranted) {
            hasAudioPermission = true
        } else {
            // Disable video mode when mic is denied.
            hasAudioPermission = false
            // Denying the microphone also turns pro video off in the view model, so video mode is
            // not left on without audio.
            viewModel.setProVideoEnabled(value = false)
        }
    }

    // Store the pixel coordinates where the user last tapped to focus
    var focusTapOffset by remember { mutableStateOf<Offset?>(null) }

    var showAddTextDialog by remember { mutableStateOf(false) }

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
            // until the AndroidView factory runs and the provider future completes. These early
            // returns skip binding until then, and the key change reruns the effect once both are
            // set.
            if (!hasCameraPermission) return@LaunchedEffect
            val provider = cameraProviderRef ?: return@LaunchedEffect
            val previewView = previewViewRef ?: return@LaunchedEffect

            // Every rerun starts by unbinding all use cases from the provider, so the fresh
            // Preview, ImageCapture and VideoCapture below replace the previous set instead of
            // being added alongside it. Switching cameras or modes always passes through this
            // teardown.
            provider.unbindAll()
            activeOverlayEffect?.close()
            activeOverlayEffect = null
            videoOverlayRenderer = null
            // quitSafely lets messages already queued on the overlay thread run before the looper
            // stops. The effect is closed first so nothing new gets posted to a thread that is
            // shutting down.
            overlayThread?.quitSafely()
            overlayThread = null
            overlayHandler = null

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            // New use-case instances are built on every run, so nothing from the previous binding
            // is reused.
            val newImageCapture = ImageCapture.Builder().build()
            val newVideoCapture = VideoCapture.withOutput(Recorder.Builder().build())
            val selector = if (uiState.isBackCamera) {
                CameraSelector.DEFAULT_BACK_CAMERA
            } else {
                CameraSelector.DEFAULT_FRONT_CAMERA
            }
            // bindToLifecycle throws when the selected camera is missing or the use-case
            // combination is rejected. camera, imageCapture and videoCapture are only assigned on
            // success, so after a failure they keep their earlier values.
            runCatching {
                // Preview, photo and video are bound together in one call, so they share the same
                // camera and lifecycle.
                provider.bindToLifecycle(lifecycleOwner, selector, preview, newImageCapture, newVideoCapture)
            }.onSuccess { bound ->
                camera = bound
                imageCapture = newImageCapture
                videoCapture = newVideoCapture
            }
        }

        // Live viewfinder frame.
        val frameModifier = Modifier.fillMaxSize()

        Box(
            modifier = frameModifier
                .onSizeChanged { viewfinderPixelSize = it }
                .clip(RoundedCornerShape(4.dp))
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            if (hasCameraPermission) {
                AndroidView(
                    factory = { ctx ->
                        PreviewView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            scaleType = PreviewView.ScaleType.FILL_CENTER
                            // COMPATIBLE mode backs the preview with a TextureView, so it follows
                            // the Compose clip, rounded corners and graphicsLayer applied to this
                            // frame.
                            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                            // Publishing the view from the factory is what triggers the binding
                            // effect. The factory runs once each time the AndroidView enters
                            // composition.
                            previewViewRef = this
                            val providerFuture = ProcessCameraProvider.getInstance(ctx)
                            // getInstance returns a future. The listener runs on the main
                            // executor, so the Compose state write happens on the main thread.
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
                            imageCapture,
                            videoCapture,
                            hasAudioPermission
                        ) {
                            // Tap to focus and meter at the touched point
                            detectTapGestures { tap ->
                                focusTapOffset = tap
                                // The tap offset is in this node's local pixels. Because the
                                // PreviewView also fills the frame, the same coordinates can go
                                // straight to the view's meteringPointFactory, which maps them to
                                // sensor space using the view's scale type.
                                val view = previewViewRef ?: return@detectTapGestures
                                val point = view.meteringPointFactory.createPoint(tap.x, tap.y)
                                // Before the first successful bind, camera is null and the tap
                                // only moves the reticle.
                                camera?.cameraControl?.startFocusAndMetering(
                                    FocusMeteringAction.Builder(point).build()
                                )
                            }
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
                        // Location is requested here as well, but only the CAMERA result controls
                        // whether the viewfinder or this fallback is shown.
                        Button(
                            onClick = {
                                permissionLauncher.launch(
                                    arrayOf(
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                    )
                                )
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = CyberCyan),
                            modifier = Modifier.testTag("grant_permissions_button")
                        ) {
                            Text("Grant Permissions")
                        }
                    }
                }
            }

            // Interactive Pro Grid & Level Overlay
            ProGridAndLevelOverlay(
                gridMode = uiState.gridMode,
                levelEnabled = uiState.isCameraLevelEnabled,
                tiltDegrees = uiState.tiltDegrees
            )

            // Camera Focus/Exposure Reticle View tracking focusTapOffset
            val targetOffset = focusTapOffset
            if (targetOffset != null) {
                val density = LocalDensity.current
                val squareSize = 56.dp
                // Half the reticle size, used to center it on the tap point
                val halfSizePx = with(density) { 28.dp.toPx() }

                // Animation values keyed by focus tap so each tap restarts them
                val scaleAnim = remember(targetOffset) { Animatable(1.48f) }
                val alphaAnim = remember(targetOffset) { Animatable(1f) }

                // The scale animation runs in its own child coroutine, so it overlaps the 2200 ms
                // hold. The reticle shrinks from 1.48 to 0.86 in 240 ms, holds at full opacity
                // until 2200 ms, then fades out over 450 ms, about 2650 ms per tap in total.
                LaunchedEffect(targetOffset) {
                    scaleAnim.snapTo(1.48f)
                    alphaAnim.snapTo(1f)
                    launch {
                        scaleAnim.animateTo(
                            targetValue = 0.86f,
                            animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing)
                        )
                    }
                    delay(2200)
                    alphaAnim.animateTo(0f, animationSpec = tween(durationMillis = 450))
                }

                Box(
                    modifier = Modifier
                        .offset {
                            // The 56 dp box is shifted up and left by half its size so its center
                            // sits on the tap point. For example, at density 3.0 the half size is
                            // 84 px, so a tap at (500, 300) places the box at (416, 216).
                            IntOffset(
                                x = (targetOffset.x - halfSizePx).roundToInt(),
                                y = (targetOffset.y - halfSizePx).roundToInt()
                            )
                        }
                        .size(squareSize)
                        .graphicsLayer {
                            scaleX = scaleAnim.value
                            scaleY = scaleAnim.value
                            alpha = alphaAnim.value
                        }
                        .border(
                            width = 2.dp,
                            color = StatusWarning,
                            shape = RoundedCornerShape(10.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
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
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = shutterFlashAlpha.value }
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
                                // Keyed on Unit, the detector is never restarted. The lambda only
                                // sets a state flag, so it does not depend on values that change.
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
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black.copy(alpha = 0.75f))
                        .border(1.dp, StatusDanger.copy(alpha = 0.45f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Alpha-only pulse for the rec dot
                    val infiniteTransition = rememberInfiniteTransition(label = "rec_pulse")
                    // Keyframes set at 0 and 1000 ms override the initial and target values. Each
                    // cycle therefore dims to 0.25 at 500 ms and returns to 1.0, and Restart does
                    // not cause a jump because each cycle ends where it begins.
                    val alpha by infiniteTransition.animateFloat(
                        initialValue = 1.0f,
                        targetValue  = 0.25f,
                        animationSpec = infiniteRepeatable(
                            animation = keyframes {
                                durationMillis = 1000
                                1.0f at 0 using FastOutSlowInEasing
                                0.25f at 500 using FastOutSlowInEasing
                                1.0f at 1000
                            },
                            repeatMode = RepeatMode.Restart
                        ),
                        label = "pulse_alpha"
                    )
                    // Pulsing rec dot
                    Box(
                        modifier = Modifier
                            .size(9.dp)
                            .graphicsLayer { this.alpha = alpha }
                            .clip(CircleShape)
                            .background(StatusDanger)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "REC",
                        color = Color.Unspecified,
                        fontSize = 8.sp,
                        fontFamily = spaceGroteskFamily,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    RealTimeStopwatch()
                }
            }

            // ── Video Finalizing Indicator ──────────────────────────────────────
            AnimatedVisibility(
                visible = uiState.isFinalizingVideo,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 64.dp), // Below recording indicator
                enter = fadeIn(tween(120)),
                exit  = fadeOut(tween(140))
            ) { }

            // Large Digital Countdown Number
            AnimatedVisibility(
                visible = uiState.countdownRemaining > 0,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(tween(160)),
                exit  = fadeOut(tween(140))
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Soft backdrop bloom to highlight digits
                    Box(
                        modifier = Modifier
                            .size(150.dp)
                            .background(CyberCyan.copy(alpha = 0.05f), CircleShape)
                            .border(1.dp, CyberCyan.copy(alpha = 0.15f), CircleShape)
                    )
                    // With Color.Unspecified, the text takes its color from the ambient content
                    // color.
                    Text(
                        text = uiState.countdownRemaining.toString(),
                        color = Color.Unspecified,
                        fontSize = 64.sp,
                        fontFamily = cyberOrbitronFamily,
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }
    }
}
