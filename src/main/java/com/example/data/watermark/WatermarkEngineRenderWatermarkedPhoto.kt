package com.example.data.watermark

import android.graphics.Bitmap
import android.graphics.Canvas

import com.example.data.model.AppLanguage
import com.example.data.model.InspectionResult
import com.example.data.model.SensorTelemetry
import com.example.data.telemetry.MapTileFetcher

/**
 * Draws the full stamp overlay onto a photo and returns the result.
 *
 * When [drawInPlaceIfMutable] is set and [sourceBitmap] is mutable and ARGB_8888, the
 * overlay is drawn directly onto [sourceBitmap] and that same bitmap is returned.
 * Otherwise the photo is copied into a new ARGB_8888 bitmap, which is drawn on and returned.
 */
internal fun renderWatermarkedPhotoInBackground(
    sourceBitmap: Bitmap,
    telemetry: SensorTelemetry,
    drawInPlaceIfMutable: Boolean,
    engine: WatermarkEngine,
    aiResult: InspectionResult?,
    customLabel: String,
    customLogoBitmap: Bitmap?,
    userCustomText: String,
    stampLanguage: AppLanguage
): Bitmap {
    // The copy keeps the source size, so w and h hold for either target.
    val w = sourceBitmap.width
    val h = sourceBitmap.height

    // ── Pull any cached map thumbnail for this lat/lng ─────────────────────
    val mapBg: Bitmap? = if (telemetry.hasCoordinates) {
        // Null when there are no coordinates or no thumbnail is cached yet.
        MapTileFetcher.getCachedThumbnail(telemetry.latitude, telemetry.longitude)
    } else null

    // ── Obtain a canvas on a bitmap we are allowed to draw on ──────────────
    val targetBitmap = when {
        // Only a mutable ARGB_8888 source is drawn on directly; any other source is left
        // untouched.
        drawInPlaceIfMutable && sourceBitmap.isMutable &&
            sourceBitmap.config == Bitmap.Config.ARGB_8888 -> sourceBitmap
        else -> {
            val copy = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // A null paint copies the pixels unchanged.
            Canvas(copy).drawBitmap(sourceBitmap, 0f, 0f, null)
            copy
        }
    }

    val canvas = Canvas(targetBitmap)
    engine.drawStampOverlayOnCanvas(
        canvas,
        w,
        h,
        telemetry,
        aiResult,
        customLabel,
        customLogoBitmap,
        userCustomText,
        stampLanguage,
        mapBg
    )
    // May be sourceBitmap itself, so recycling one recycles both.
    return targetBitmap
}
