/*
 * Handles taps on the camera preview inside a pointer input scope. Each tap reads the current UI
 * state and either starts a capture through the view model's timer action or, in auto focus mode,
 * stores the tap position and starts focus and metering there on the bound camera. The camera,
 * preview and capture use cases are read from mutable state at tap time, so rebinding after
 * construction is picked up.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.data.model.CaptureMode
import com.example.data.model.FocusMode
import com.example.data.model.ScreenTapAction
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState
import java.util.concurrent.TimeUnit

internal class TapToFocusHandler(
  private val uiState: UiState,
  private val viewModel: InspectionViewModel,
  private val capturePreviewThumb: () -> Bitmap?,
  private val captureFullPreviewBitmap: () -> Bitmap?,
  private val imageCapture: MutableState<ImageCapture?>,
  private val videoCapture: MutableState<VideoCapture<Recorder>?>,
  private val hasAudioPermission: MutableState<Boolean>,
  private val previewViewRef: MutableState<PreviewView?>,
  private val camera: MutableState<Camera?>,
  private val focusTapOffset: MutableState<Offset?>,
) {
  suspend operator fun invoke(pointerScope: PointerInputScope) {
    // Suspends while pointer input stays active and calls handleTap for each single tap.
    pointerScope.detectTapGestures(onTap = { offset -> handleTap(offset) })
  }

  // A tap captures a photo when configured to, otherwise it focuses at the tapped point.
  private fun handleTap(offset: Offset) {
    // A tap during an ongoing capture falls through to the focus branch, so in auto mode it still
    // refocuses instead of starting another capture.
    if (
      uiState.screenTapAction == ScreenTapAction.CAPTURE_IMAGE &&
        uiState.captureMode == CaptureMode.PHOTO &&
        !uiState.isCapturing
    ) {
      viewModel.triggerActionWithTimer(
        imageCapture = imageCapture.value,
        videoCapture = videoCapture.value,
        hasAudioPermission = hasAudioPermission.value,
        capturePreviewThumb = capturePreviewThumb,
        captureFullPreviewBitmap = captureFullPreviewBitmap,
      )
    } else if (uiState.focusMode == FocusMode.AUTO) {
      // Without a preview view or a bound camera, the tap is dropped before its offset is stored.
      val previewView = previewViewRef.value ?: return
      val boundCamera = camera.value ?: return
      focusTapOffset.value = offset
      try {
        val point = previewView.meteringPointFactory.createPoint(offset.x, offset.y)
        val action =
          FocusMeteringAction.Builder(point).setAutoCancelDuration(3, TimeUnit.SECONDS).build()
        boundCamera.cameraControl.startFocusAndMetering(action)
      } catch (_: Exception) {}
    }
  }
}
