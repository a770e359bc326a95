/*
 * Bundles the paints, rect and paths that the boot animation's drawing shares. The references are
 * fixed, but each object stays mutable, so any settings or path contents changed during one draw
 * remain for the next.
 */
package com.example.ui.components

import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * Pre-allocated Paint/Path objects reused every frame inside the draw loop,
 * so drawing does not allocate new ones per frame.
 */
internal class BootRendererState {
    val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.style = Paint.Style.FILL }
    val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    val pulsePaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.style = Paint.Style.STROKE
        it.strokeWidth = 4f
        it.color = PulseColorInt
    }
    /**
     * Only pulsePaint gets a color here; the bracket, fill and text paints keep the default Paint
     * color until something changes it.
     */
    val bracketPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.style = Paint.Style.STROKE
        it.strokeWidth = 7f
        it.strokeCap = Paint.Cap.ROUND
        it.strokeJoin = Paint.Join.MITER
    }
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.style = Paint.Style.FILL }
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.style = Paint.Style.FILL
        it.textAlign = Paint.Align.LEFT
    }
    val dstRect = RectF()
    val clipPath = Path()
    val bracketPath = Path()
}
