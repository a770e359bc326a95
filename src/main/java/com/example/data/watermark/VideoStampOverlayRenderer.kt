package com.example.data.watermark

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import androidx.camera.effects.Frame
import com.example.data.model.SensorTelemetry
import com.example.data.telemetry.MapTileFetcher

/**
 * Composites the telemetry stamp onto CameraX frames.
 *
 * The stamp is rendered into a cached overlay bitmap that is only redrawn
 * when its cache key (size, minute, coordinates, texts, language, logo,
 * map thumbnail) changes. Per frame only the bottom band, and the top band
 * when custom overlay text is set, are blitted from that bitmap.
 */
class VideoStampOverlayRenderer(private val watermarkEngine: WatermarkEngine) {

    private var cachedBitmap: Bitmap? = null
    private var cachedWidth = 0
    private var cachedHeight = 0
    private var cachedKey: String = ""
    private val bandRect = Rect()

    /**
     * Draws the stamp into [frame]. Returns true when the overlay was drawn.
     * Any failure is swallowed so the camera stream never breaks.
     */
    fun drawFrame(frame: Frame, state: VideoStampState): Boolean {
        return try {
            drawFrameInternal(frame, state)
        } catch (_: Throwable) {
            false
        }
    }

    private fun drawFrameInternal(frame: Frame, state: VideoStampState): Boolean {
        val canvas = frame.overlayCanvas
        val bufW = canvas.width
        val bufH = canvas.height
        if (bufW <= 0 || bufH <= 0) return false

        // Each frame starts from a fully transparent canvas, so nothing drawn for an earlier frame
        // can remain under the new bands.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // Use the crop rect when it lies inside the buffer, otherwise the whole buffer.
        val crop = frame.cropRect
        val visibleRect = if (!crop.isEmpty &&
            crop.left >= 0 && crop.top >= 0 &&
            crop.right <= bufW && crop.bottom <= bufH
        ) {
            crop
        } else {
            Rect(0, 0, bufW, bufH)
        }
        val visibleW = visibleRect.width()
        val visibleH = visibleRect.height()
        if (visibleW <= 0 || visibleH <= 0) return false

        // Upright (display-space) dimensions after rotation.
        val rotation = ((frame.rotationDegrees % 360) + 360) % 360
        val upW = if (rotation == 90 || rotation == 270) visibleH else visibleW
        val upH = if (rotation == 90 || rotation == 270) visibleW else visibleH

        // Live telemetry: the stored snapshot with the current wall-clock timestamp.
        val nowMillis = System.currentTimeMillis()
        // The overlay keeps the timestamp from its last render, so the drawn time moves on only
        // when this minute bucket or another key part changes.
        val minuteBucket = nowMillis / 60_000L
        val liveTelemetry = state.telemetry.copy(timestampMillis = nowMillis)
        val mapThumbnail = if (liveTelemetry.hasCoordinates) {
            MapTileFetcher.getCachedThumbnail(liveTelemetry.latitude, liveTelemetry.longitude)
        } else {
            null
        }

        // Truncates to five decimals toward zero, e.g. 48.1234567 becomes 4812345; smaller moves
        // reuse the cached overlay.
        val coordBucketLat = (liveTelemetry.latitude * 1e5).toLong()
        val coordBucketLon = (liveTelemetry.longitude * 1e5).toLong()
        val key = buildString {
            append(upW).append('x').append(upH).append('|')
            append(minuteBucket).append('|')
            append(coordBucketLat).append(',').append(coordBucketLon).append('|')
            append(liveTelemetry.cardTitle).append('|')
            append(liveTelemetry.cardAddress).append('|')
            append(state.customLabel).append('|')
            append(state.customOverlayText).append('|')
            append(state.stampLanguage.code).append('|')
            // Identity hashes make a new bitmap instance force a redraw even when its pixels
            // match; null hashes to 0.
            append(System.identityHashCode(state.customLogoBitmap)).append('|')
            append(System.identityHashCode(mapThumbnail))
        }

        val overlay = getOrRenderCachedOverlay(upW, upH, key, liveTelemetry, state, mapThumbnail)

        canvas.save()
        canvas.translate(visibleRect.left.toFloat(), visibleRect.top.toFloat())
        // Each case moves the origin so the rotated upW×upH upright area exactly covers
        // visibleRect.
        when (rotation) {
            90 -> {
                canvas.translate(0f, visibleH.toFloat())
                canvas.rotate(-90f)
            }
            180 -> {
                canvas.translate(visibleW.toFloat(), visibleH.toFloat())
                canvas.rotate(180f)
            }
            270 -> {
                canvas.translate(visibleW.toFloat(), 0f)
                canvas.rotate(90f)
            }
        }
        if (frame.isMirroring) {
            // Applied after rotation, so the flip is about the upright centre and the bands stay
            // in place.
            canvas.scale(-1f, 1f, upW / 2f, upH / 2f)
        }

        // Bottom telemetry band in upright space — one blit per frame.
        val bandTop = (upH * 0.62f).toInt().coerceIn(0, upH)
        bandRect.set(0, bandTop, upW, upH)
        canvas.drawBitmap(overlay, bandRect, bandRect, null)

        // Top band, only when custom overlay text is set.
        if (state.customOverlayText.isNotBlank()) {
            // For upH 1080 this gives 172. The range keeps the band at least 1 px tall and never
            // past bandTop; coerceAtLeast keeps the range valid when bandTop is 0.
            val topBannerBottom = (upH * 0.16f).toInt().coerceIn(1, bandTop.coerceAtLeast(1))
            bandRect.set(0, 0, upW, topBannerBottom)
            canvas.drawBitmap(overlay, bandRect, bandRect, null)
        }
        canvas.restore()
        return true
    }

    /**
     * Returns the cached overlay bitmap, re-rendering it only when the
     * dimensions or the cache key changed.
     */
    private fun getOrRenderCachedOverlay(
        width: Int,
        height: Int,
        key: String,
        telemetry: SensorTelemetry,
        state: VideoStampState,
        mapThumbnail: Bitmap?
    ): Bitmap {
        val existing = cachedBitmap
        if (existing != null && !existing.isRecycled &&
            cachedWidth == width && cachedHeight == height && cachedKey == key
        ) {
            return existing
        }
        // A same-sized bitmap is erased and reused; any other is recycled before a new one is
        // allocated.
        val bitmap = if (existing != null && !existing.isRecycled &&
            cachedWidth == width && cachedHeight == height
        ) {
            existing.eraseColor(Color.TRANSPARENT)
            existing
        } else {
            existing?.recycle()
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        val overlayCanvas = Canvas(bitmap)
        watermarkEngine.drawStampOverlayOnCanvas(
            overlayCanvas,
            width,
            height,
            telemetry,
            null,
            state.customLabel,
            state.customLogoBitmap,
            state.customOverlayText,
            state.stampLanguage,
            mapThumbnail
        )
        cachedBitmap = bitmap
        cachedWidth = width
        cachedHeight = height
        cachedKey = key
        return bitmap
    }

    /**
     * An empty key and zero size make the next frame render a fresh bitmap.
     */
    fun release() {
        cachedBitmap?.recycle()
        cachedBitmap = null
        cachedKey = ""
        cachedWidth = 0
        cachedHeight = 0
    }
}
