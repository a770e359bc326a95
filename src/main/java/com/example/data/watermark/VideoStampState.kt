package com.example.data.watermark

import android.graphics.Bitmap
import com.example.data.model.AppLanguage
import com.example.data.model.SensorTelemetry

/** Immutable snapshot of the watermark inputs used by the video stamp renderer. */
data class VideoStampState(
    val telemetry: SensorTelemetry,
    val customLabel: String,
    val customLogoBitmap: Bitmap?,
    val customOverlayText: String,
    val stampLanguage: AppLanguage
)
