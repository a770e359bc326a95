package com.example.ui.components

import android.graphics.Typeface

/**
 * Decoded bitmaps and typefaces used by the boot animation.
 * Call [recycle] to free the layer bitmaps once they are no longer drawn.
 */
internal data class BootAnimationAssets(
    val bgColorInt: Int,
    val cx: Float,
    val cy: Float,
    val layers: Map<String, BootLayerSpec>,
    val fontMedium: Typeface,
    val fontExtraBold: Typeface,
) {
    /**
     * Bitmaps already recycled are skipped, so repeated calls touch nothing twice; the typefaces
     * are never released here.
     */
    fun recycle() {
        layers.values.forEach { if (!it.bitmap.isRecycled) it.bitmap.recycle() }
    }
}
