/*
 * Binds CameraX use cases to the lifecycle owner for the current camera facing and capture mode,
 * reading inputs from UiState and writing the resulting Camera, ImageCapture, VideoCapture and
 * OverlayEffect back into shared Compose MutableState holders. A recording in progress takes a
 * separate path that swaps only the preview and keeps the running VideoCapture and its effect,
 * bracketed by the view model's begin and complete switch calls. Otherwise everything is unbound,
 * any previous overlay effect is closed, and either a photo pair or a video group with a stamp
 * overlay is bound, each with a plainer fallback when binding throws.
 */
package com.example.ui.screens

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraEffect
import androidx.camera.core.CameraSelector
import androidx.camera.core.DynamicRange
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.effects.OverlayEffect
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.example.data.model.CaptureMode
import com.example.data.watermark.VideoStampOverlayRenderer
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Unbinds and rebinds CameraX use cases for viewfinder, photo, and video workflows.
 */
internal class CameraBindingTask(
    private val uiState: UiState,
    private val viewModel: InspectionViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private val hasCameraPermissionState: MutableState<Boolean>,
    private val cameraProviderState: MutableState<ProcessCameraProvider?>,
    private val previewViewState: MutableState<PreviewView?>,
    private val videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    private val activeOverlayEffectState: MutableState<OverlayEffect?>,
    private val cameraState: MutableState<Camera?>,
    private val overlayHandlerState: MutableState<Handler?>,
    private val imageCaptureState: MutableState<ImageCapture?>,
    private val videoOverlayRendererState: MutableState<VideoStampOverlayRenderer?>,
    private val overlayThreadState: MutableState<HandlerThread?>
) {
    /**
     * Does nothing unless permission is granted, no video is being finalized, and both the
     * provider and the PreviewView already exist, so callers can invoke it repeatedly and it
     * simply returns until those inputs are ready.
     */
    suspend fun run() {
        if (!hasCameraPermissionState.value) return
        if (uiState.isFinalizingVideo) return

        val provider = cameraProviderState.value ?: return
        val previewView = previewViewState.value ?: return
        val selector = if (uiState.isBackCamera) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA

        try {
            // Read once up front so the recording branch and the later rebinding both see the same
            // instance.
            val existingVideoCapture = videoCaptureState.value
            // While recording, only the preview is rebuilt; the running VideoCapture moves to the other camera.
            if (uiState.captureMode == CaptureMode.VIDEO && uiState.isRecordingVideo && existingVideoCapture != null) {
                val existingEffect = activeOverlayEffectState.value
                // The selector came from isBackCamera, so a missing camera means the requested
                // facing has none; the switch is completed, a toast is shown, toggleCameraFacing
                // is called and nothing is rebound.
                if (!provider.hasCamera(selector)) {
                    viewModel.completeCameraSwitchDuringRecording()
                    viewModel.showToast("Target camera unavailable on this device")
                    viewModel.toggleCameraFacing()
                    return
                }

                // Paired with the completeCameraSwitchDuringRecording call in finally, so the
                // switch state is always cleared even when binding throws.
                viewModel.beginCameraSwitchDuringRecording()
                try {
                    // Aims for 1280x720 during a mid-recording switch, smaller than the 1920x1440
                    // used for a normal rebind; the fallback rule picks the closest size below the
                    // target, then above it.
                    val switchPreviewResolution = ResolutionSelector.Builder()
                        .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                Size(1280, 720),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                            )
                        )
                        .build()
                    val switchPreview = Preview.Builder()
                        .setResolutionSelector(switchPreviewResolution)
                        .build()
                        .apply { setSurfaceProvider(previewView.surfaceProvider) }

                    // The same VideoCapture instance is bound again after unbinding, which is what
                    // lets the recording continue on the other camera.
                    provider.unbindAll()
                    // Reuses the live overlay effect so the stamp keeps being drawn into the
                    // recording; if the grouped bind fails, the preview and video are bound
                    // without it and the overlay is reported as unbound.
                    if (existingEffect != null) {
                        try {
                            val switchGroup = UseCaseGroup.Builder()
                                .addUseCase(switchPreview)
                                .addUseCase(existingVideoCapture)
                                .addEffect(existingEffect)
                                .build()
                            cameraState.value = provider.bindToLifecycle(lifecycleOwner, selector, switchGroup)
                            viewModel.setVideoOverlayBound(true)
                        } catch (overlayRebindErr: Throwable) {
                            Log.w(
                                "CameraViewfinder",
                                "Persistent switch rebind without overlay: ${overlayRebindErr.message}"
                            )
                            viewModel.setVideoOverlayBound(false)
                            cameraState.value = provider.bindToLifecycle(
                                lifecycleOwner,
                                selector,
                                switchPreview,
                                existingVideoCapture
                            )
                        }
                    } else {
                        viewModel.setVideoOverlayBound(false)
                        cameraState.value = provider.bindToLifecycle(
                            lifecycleOwner,
                            selector,
                            switchPreview,
                            existingVideoCapture
                        )
                    }
                    // Keeps the switch state active for 180 ms after a successful bind before
                    // finally completes it.
                    delay(180)
                } catch (switchErr: Throwable) {
                    Log.e("CameraViewfinder", "Camera switch during recording failed: ${switchErr.message}", switchErr)
                } finally {
                    viewModel.completeCameraSwitchDuringRecording()
                }
                // Skips the full rebuild below, which would unbind the recording's use cases and
                // close its effect.
                return
            }

            // Normal preview target of 1920x1440, a 4:3 size matching the aspect strategy.
            val previewResolution = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(1920, 1440),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                    )
                )
                .build()
            val preview = Preview.Builder()
                .setResolutionSelector(previewResolution)
                .build()

            preview.setSurfaceProvider(previewView.surfaceProvider)

            // Unbinding happens before the old effect is closed, and the state is cleared first so
            // nothing else picks up an effect that is being released.
            provider.unbindAll()
            val previousEffect = activeOverlayEffectState.value
            activeOverlayEffectState.value = null
            viewModel.setVideoOverlayBound(false)
            // Closes on the overlay handler's thread when one exists, otherwise on the calling
            // thread; any error while closing is ignored.
            if (previousEffect != null) {
                overlayHandlerState.value?.post {
                    try {
                        previousEffect.close()
                    } catch (_: Throwable) {
                    }
                } ?: run {
                    try {
                        previousEffect.close()
                    } catch (_: Throwable) {
                    }
                }
            }

            if (uiState.captureMode == CaptureMode.PHOTO) {
                // The target keeps 4:3 using integer division; for example, a maxLongEdgePx of
                // 4000 gives 4000x3000, and 1000 gives 1000x750.
                val maxEdge = uiState.photoQuality.maxLongEdgePx
                val resolution = ResolutionSelector.Builder()
                    .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(maxEdge, maxEdge * 3 / 4),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                        )
                    )
                    .build()
                // ZSL is requested only when the chosen camera reports support; otherwise
                // MINIMIZE_LATENCY is used from the start.
                val zslSupported = provider.getCameraInfo(selector).isZslSupported
                fun buildCapture(mode: Int) = ImageCapture.Builder()
                    .setCaptureMode(mode)
                    .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                    .setResolutionSelector(resolution)
                    .setJpegQuality(uiState.photoQuality.jpegQuality)
                    .build()
                // Clears any VideoCapture from an earlier video binding so photo mode exposes only
                // an ImageCapture.
                videoCaptureState.value = null
                val captureMode = if (zslSupported) {
                    ImageCapture.CAPTURE_MODE_ZERO_SHUTTER_LAG
                } else {
                    ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
                }
                val preferredCapture = buildCapture(captureMode)
                // The state is set before binding; if the bind throws, a MINIMIZE_LATENCY capture
                // replaces it and is bound instead. An exception from that second bind reaches the
                // outer catch.
                try {
                    imageCaptureState.value = preferredCapture
                    cameraState.value = provider.bindToLifecycle(lifecycleOwner, selector, preview, preferredCapture)
                } catch (zslErr: Exception) {
                    Log.w("CameraViewfinder", "ZSL bind fallback to MINIMIZE_LATENCY: ${zslErr.message}")
                    val fallbackCapture = buildCapture(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    imageCaptureState.value = fallbackCapture
                    cameraState.value = provider.bindToLifecycle(lifecycleOwner, selector, preview, fallbackCapture)
                }
            } else {
                val cameraInfo = provider.getCameraInfo(selector)
                // Capability lookup runs on the Default dispatcher, and any exception counts as no
                // supported SDR quality.
                val videoOk = withContext(Dispatchers.Default) {
                    runCatching {
                        Recorder.getVideoCapabilities(cameraInfo).getSupportedQualities(DynamicRange.SDR).isNotEmpty()
                    }.getOrDefault(false)
                }
                if (videoOk) {
                    val preferred = uiState.videoQuality.cameraQuality
                    // distinct() removes repeats when the preferred quality is HD or SD; for
                    // example, preferred HD gives the list HD, SD, with lower or higher qualities
                    // than HD as the final fallback.
                    val qualitySelector = QualitySelector.fromOrderedList(
                        listOf(preferred, Quality.HD, Quality.SD).distinct(),
                        FallbackStrategy.lowerQualityOrHigherThan(preferred)
                    )
                    val recorder = Recorder.Builder()
                        .setExecutor(viewModel.captureExecutor)
                        .setQualitySelector(qualitySelector)
                        .build()
                    val vCapture = VideoCapture.withOutput(recorder)
                    imageCaptureState.value = null
                    videoCaptureState.value = vCapture
                    // Returns the overlay Handler and renderer as a pair, taking the three state
                    // holders as arguments.
                    val (videoHandler, videoRenderer) = ensureVideoOverlayInfra(
                        viewModel,
                        overlayHandlerState,
                        videoOverlayRendererState,
                        overlayThreadState
                    )
                    // The effect targets only VIDEO_CAPTURE, so the stamp is drawn into recorded
                    // frames and the preview stays plain; errors reported by the effect are only
                    // logged.
                    val effect = OverlayEffect(
                        CameraEffect.VIDEO_CAPTURE,
                        0,
                        videoHandler
                    ) { err ->
                        Log.w("CameraViewfinder", "Video OverlayEffect error: ${err.message}")
                    }.apply {
                        // Each frame is drawn with the view model's current stamp state, read at
                        // draw time.
                        setOnDrawListener { frame -> videoRenderer.drawFrame(frame, viewModel.currentVideoStampState()) }
                    }
                    try {
                        val useCaseGroup = UseCaseGroup.Builder()
                            .addUseCase(preview)
                            .addUseCase(vCapture)
                            .addEffect(effect)
                            .build()
                        cameraState.value = provider.bindToLifecycle(lifecycleOwner, selector, useCaseGroup)
                        // Stored only after a successful bind, so the next run finds it and closes
                        // it.
                        activeOverlayEffectState.value = effect
                        viewModel.setVideoOverlayBound(true)
                    } catch (e: Exception) {
                        Log.w("CameraViewfinder", "OverlayEffect bind fallback: ${e.message}")
                        // The unused effect is closed on its own handler thread before binding
                        // preview and video without an overlay.
                        videoHandler.post {
                            try {
                                effect.close()
                            } catch (_: Throwable) {
                            }
                        }
                        activeOverlayEffectState.value = null
                        viewModel.setVideoOverlayBound(false)
                        cameraState.value = provider.bindToLifecycle(lifecycleOwner, selector, preview, vCapture)
                    }
                } else {
                    // Without SDR video profiles, only the preview is bound and both capture
                    // states are cleared.
                    imageCaptureState.value = null
                    videoCaptureState.value = null
                    cameraState.value = provider.bindToLifecycle(lifecycleOwner, selector, preview)
                    viewModel.showToast("Video encoder profiles unavailable on this device")
                }
            }
        } catch (e: Throwable) {
            // Any failure is logged and the switch-during-recording state is cleared, so an error
            // from this method never leaves the switch marked as in progress.
            Log.e("CameraViewfinder", "Camera binding error: ${e.message}", e)
            viewModel.completeCameraSwitchDuringRecording()
        }

    }
}
