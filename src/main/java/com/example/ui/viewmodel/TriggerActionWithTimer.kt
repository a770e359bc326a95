/*
 * Runs a per-second countdown in the view model's UI state, then starts capture or recording with
 * the given camera use cases and preview bitmap providers.
 */
package com.example.ui.viewmodel

import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun InspectionViewModel.triggerActionWithTimer(
    timerSecs: Int,
    imageCapture: ImageCapture?,
    videoCapture: VideoCapture<Recorder>?,
    hasAudioPermission: Boolean,
    previewSnapshotProvider: () -> Bitmap?,
    fullPreviewBitmapProvider: () -> Bitmap?
) {
    var secondsLeft = timerSecs
    // If timerSecs is zero or negative, the loop is skipped and capture starts at once. For
    // timerSecs = 3, the UI shows 3, 2 and 1, each for about one second.
    while (secondsLeft > 0) {
        _uiState.update { it.copy(countdownRemaining = secondsLeft) }
        delay(1000L)
        secondsLeft--
    }
    // Clears the countdown before capture begins.
    _uiState.update { it.copy(countdownRemaining = 0) }
    executeCaptureOrRecord(
        imageCapture = imageCapture,
        videoCapture = videoCapture,
        hasAudioPermission = hasAudioPermission,
        previewSnapshotProvider = previewSnapshotProvider,
        fullPreviewBitmapProvider = fullPreviewBitmapProvider
    )
}
