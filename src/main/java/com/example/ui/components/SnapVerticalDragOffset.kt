/*
 * Sets the vertical drag offset to the accumulated drag value at once, without animation, and
 * cancels any animation running on it.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapVerticalDragOffset(
    verticalDragOffset: Animatable<Float, AnimationVector1D>,
    verticalAccum: Float
) {
    verticalDragOffset.snapTo(verticalAccum)

}
