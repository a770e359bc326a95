package com.example.ui.components

import android.graphics.Bitmap

/**
 * A single asset layer: its bitmap plus its resting left/top position.
 */
internal data class BootLayerSpec(
    val x: Float,
    val y: Float,
    val bitmap: Bitmap,
)
