package com.example.ui.screens

import android.Manifest
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.effects.OverlayEffect
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.example.data.watermark.VideoStampOverlayRenderer
import com.example.ui.viewmodel.InspectionViewModel
import kotlin.math.roundToInt

// State readers and writers for the camera viewfinder screen's camera objects, permission
// results and the video overlay setup, plus a helper that scales down a captured preview bitmap.
private fun collapseProTools(viewModel: InspectionViewModel) {
    viewModel.collapseProTools()
}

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

private fun onPermissionsResult(
    viewModel: InspectionViewModel,
    cameraPermission: MutableState<Boolean>,
    locationPermission: MutableState<Boolean>,
    audioPermission: MutableState<Boolean>,
    permissions: Map<String, Boolean>
) {
    // A permission absent from the result map keeps its earlier value instead of being reset to
    // false.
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
    // This reads the merged value, so tracking also starts when location was granted earlier and
    // was not part of this request.
    if (readLocationPermission(locationPermission)) {
        viewModel.startLocationTracking()
    }
}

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
private fun ensureVideoOverlayInfra(
    viewModel: InspectionViewModel,
    overlayHandler: MutableState<Handler?>,
    videoOverlayRenderer: MutableState<VideoStampOverlayRenderer?>,
    overlayThread: MutableState<HandlerThread?>
): Pair<Handler, VideoStampOverlayRenderer> {
    val existingHandler = readOverlayHandler(overlayHandler)
    val existingRenderer = readVideoOverlayRenderer(videoOverlayRenderer)
    // Reuse needs both the handler and the renderer. If either is missing, a new thread, handler
    // and renderer are all created and stored.
    if (existingHandler != null && existingRenderer != null) {
        return existingHandler to existingRenderer
    }
    val thread = HandlerThread("VideoOverlayThread").apply {
        // An exception on this thread is logged here instead of reaching the default handler,
        // which would end the process. The thread itself still stops.
        uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, throwable ->
            Log.w("CameraViewfinder", "Recovered VideoOverlayThread error: ${throwable.message}")
        }
        // The thread must be started before its looper is read, or HandlerThread.getLooper returns
        // null.
        start()
    }
    val handler = Handler(thread.looper)
    val renderer = viewModel.createVideoStampRenderer()
    writeOverlayThread(overlayThread, thread)
    writeOverlayHandler(overlayHandler, handler)
    writeVideoOverlayRenderer(videoOverlayRenderer, renderer)
    return handler to renderer
}

private fun createOverlayDisposableEffect(
    viewModel: InspectionViewModel,
    activeOverlayEffect: MutableState<OverlayEffect?>,
    overlayHandler: MutableState<Handler?>,
    videoOverlayRenderer: MutableState<VideoStampOverlayRenderer?>,
    overlayThread: MutableState<HandlerThread?>,
    scope: DisposableEffectScope
): DisposableEffectResult = scope.onDispose {
    // Overlay cleanup runs when this effect leaves the composition.
    disposeOverlayEffect(
        viewModel = viewModel,
        activeOverlayEffect = activeOverlayEffect,
        overlayHandler = overlayHandler,
        videoOverlayRenderer = videoOverlayRenderer,
        overlayThread = overlayThread
    )
}

private fun readPreviewBitmap(previewViewRef: MutableState<PreviewView?>): Bitmap? {
    // This is null when no PreviewView is stored, or when the view has no frame to copy yet.
    return readPreviewView(previewViewRef)?.bitmap
}

private fun scaleCapturedPreview(
    captureFullPreviewBitmap: () -> Bitmap?
): Bitmap? {
    // A null capture is passed straight through, so callers must handle a missing preview.
    val bitmap = captureFullPreviewBitmap() ?: return null
    val maxDimension = 480
    // A bitmap already within 480 pixels on both sides is returned as is, neither copied nor
    // recycled.
    if (bitmap.width <= maxDimension && bitmap.height <= maxDimension) return bitmap
    // The longer side becomes 480 and the other keeps the aspect ratio. For 1920x1080 the ratio is
    // about 1.78, giving 480x270. For 1080x1920 it is 0.5625, giving 270x480.
    val ratio = bitmap.width.toFloat() / bitmap.height.toFloat()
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
        // The full-size bitmap is recycled only when a separate scaled copy came back, so callers
        // must not touch the original after this call.
        if (it !== bitmap && !bitmap.isRecycled) bitmap.recycle()
    }
}
