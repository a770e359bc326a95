/*
 * Starts the view model's timer-based capture action each time the collected flow emits. It reads
 * the image and video use cases and the audio permission at emission time rather than at
 * construction. The preview bitmap suppliers are passed through unchanged for the view model to
 * call.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.MutableState
import com.example.ui.viewmodel.InspectionViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class TriggerCaptureCollector(
  private val viewModel: InspectionViewModel,
  private val capturePreviewThumb: () -> Bitmap?,
  private val captureFullPreviewBitmap: () -> Bitmap?,
  private val imageCapture: MutableState<ImageCapture?>,
  private val videoCapture: MutableState<VideoCapture<Recorder>?>,
  private val hasAudioPermission: MutableState<Boolean>,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    viewModel.triggerActionWithTimer(
      imageCapture = imageCapture.value,
      videoCapture = videoCapture.value,
      hasAudioPermission = hasAudioPermission.value,
      capturePreviewThumb = capturePreviewThumb,
      captureFullPreviewBitmap = captureFullPreviewBitmap,
    )
  }
}
