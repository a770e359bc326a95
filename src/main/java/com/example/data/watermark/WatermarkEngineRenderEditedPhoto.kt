package com.example.data.watermark

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.example.data.model.PhotoFilterPreset

/**
 * Renders an edited photo (rotation + horizontal flip + a [PhotoFilterPreset] color effect +
 * an optional user text overlay) into a new ARGB_8888 [Bitmap].
 *
 * @param source            Decoded source bitmap (not mutated).
 * @param rotationDegrees   Rotation applied after the optional flip; 0 means none.
 * @param flipHorizontal    Mirror horizontally before rotating.
 * @param filter            Which [PhotoFilterPreset] color matrix to apply.
 * @param overlayText       Optional user text; skipped when blank.
 * @param overlayTextPositionIndex  0 = Top, 1 = Center, anything else = Bottom (only used when [overlayText] is non-blank).
 * @param overlayTextColor  Text overlay ARGB color.
 * @param overlayTextScale  Text overlay font scale multiplier.
 * @param engine            [WatermarkEngine] that provides the bold sans typeface.
 */
internal fun renderEditedPhotoInBackground(
    source: Bitmap,
    rotationDegrees: Int,
    flipHorizontal: Boolean,
    filter: PhotoFilterPreset,
    overlayText: String,
    overlayTextPositionIndex: Int,
    overlayTextColor: Int,
    overlayTextScale: Float,
    engine: WatermarkEngine
): Bitmap {
    // ── 1. Rotate / flip (whichever is requested) ─────────────────────────
    val orientedBitmap: Bitmap
    if (rotationDegrees != 0 || flipHorizontal) {
        val matrix = Matrix()
        // Matrix post-ops apply in call order, so the mirror happens before the rotation;
        // createBitmap re-fits the transformed bounds to (0,0).
        if (flipHorizontal) matrix.postScale(-1f, 1f, source.width / 2f, source.height / 2f)
        if (rotationDegrees != 0) matrix.postRotate(rotationDegrees.toFloat())
        // The output takes the rotated bounding box, e.g. 4000x3000 turned 90 degrees becomes
        // 3000x4000.
        orientedBitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    } else {
        orientedBitmap = source
    }

    // ── 2. Render filter in one canvas pass ───────────────────────────────
    val finalBitmap = Bitmap.createBitmap(orientedBitmap.width, orientedBitmap.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(finalBitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    // Per-filter color matrix
    val colorMatrix = when (filter) {
        PhotoFilterPreset.ORIGINAL    -> null
        PhotoFilterPreset.VIVID       -> ColorMatrix().apply { setSaturation(1.45f) }
        // Offsets are in 0..255 units, e.g. a red of 200 becomes 200*1.12+12 = 236.
        PhotoFilterPreset.WARM        -> ColorMatrix(floatArrayOf(
            1.12f, 0f,    0f,    0f,  12f,
            0f,    1.03f, 0f,    0f,  4f,
            0f,    0f,    0.88f, 0f, -8f,
            0f,    0f,    0f,    1f,  0f
        ))
        PhotoFilterPreset.COOL        -> ColorMatrix(floatArrayOf(
            0.90f, 0f,   0f,   0f, -6f,
            0f,   1.02f, 0f,   0f,  4f,
            0f,   0f,    1.15f, 0f, 12f,
            0f,   0f,    0f,    1f,  0f
        ))
        PhotoFilterPreset.MONO    -> ColorMatrix().apply { setSaturation(0f) }
        // Each channel becomes c*1.28-32, clamped to 0..255: 128 gives about 132, 25 gives 0, 225
        // gives 255.
        PhotoFilterPreset.CONTRAST -> ColorMatrix(floatArrayOf(
            1.28f, 0f,   0f,   0f, -32f,
            0f,   1.28f, 0f,   0f, -32f,
            0f,   0f,   1.28f, 0f, -32f,
            0f,   0f,   0f,   1f,  0f
        ))
    }
    if (colorMatrix != null) paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
    canvas.drawBitmap(orientedBitmap, 0f, 0f, paint)

    // ── 3. Recycle intermediate if we created one ──────────────────────────
    if (orientedBitmap !== source && !orientedBitmap.isRecycled) {
        orientedBitmap.recycle()
    }

    // ── 4. Optional user-typed text overlay ───────────────────────────────
    val trimmed = overlayText.trim()
    if (trimmed.isNotBlank()) {
        // Sizes are tuned for a 1080-px-wide image; at 2160 px, text, shadow, padding and corner
        // radius all double.
        val scale = finalBitmap.width / 1080f
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = overlayTextColor
            textSize = overlayTextScale * 38f * scale
            typeface = engine.boldSans
            setShadowLayer(
                6f * scale, 0f, 2f * scale,
                Color.argb(190, 0, 0, 0)
            )
        }
        // Wrap width is 88% of the image, never below 100 px; 1080 px gives 950.
        val maxWidth = (finalBitmap.width * 0.88f).toInt().coerceAtLeast(100)
        // Text past the fourth line is not laid out.
        val textLayout = StaticLayout.Builder
            .obtain(trimmed, 0, trimmed.length, textPaint, maxWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setMaxLines(4)
            .build()

        // Vertical offset based on position
        val yBase = when (overlayTextPositionIndex) {
            0 -> finalBitmap.height * 0.08f                 // Top
            1 -> (finalBitmap.height - textLayout.height) / 2f // Center
            else -> finalBitmap.height * 0.85f - textLayout.height // Bottom
        }
        
        // Background box behind the text so it reads well on any photo
        val boxWidth = (0 until textLayout.lineCount)
            .map { textLayout.getLineWidth(it) }
            .maxOrNull() ?: maxWidth.toFloat()
        val padH = 22f * scale
        val padV = 12f * scale
        val boxRect = RectF(
            (finalBitmap.width - boxWidth) / 2f - padH,
            yBase - padV,
            (finalBitmap.width + boxWidth) / 2f + padH,
            yBase + textLayout.height + padV
        )
        val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(120, 0, 0, 0)
        }
        canvas.drawRoundRect(boxRect, 12f * scale, 12f * scale, boxPaint)

        canvas.save()
        // Each line is centered within maxWidth, so shifting by half the spare width centers the
        // text in the image and inside the box sized from the widest line.
        canvas.translate((finalBitmap.width - maxWidth) / 2f, yBase)
        textLayout.draw(canvas)
        canvas.restore()
    }
    return finalBitmap
}
