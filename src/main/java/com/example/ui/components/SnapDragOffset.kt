package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Moves the drag offset to the accumulated drag, never above the resting position
internal suspend fun snapDragOffset(
    verticalDragOffset: Animatable<Float, AnimationVector1D>,
    verticalAccum: Float
) {
    // Upward totals clamp to zero: -30 snaps to 0, while 45 stays 45.
    verticalDragOffset.snapTo(verticalAccum.coerceAtLeast(0f))
}
