/*
 * Animates the vertical drag offset back to zero on a stiff spring with default damping.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun resetVerticalDragOffset(verticalDragOffset: Animatable<Float, AnimationVector1D>) {
    verticalDragOffset.animateTo(
        0f,
        spring(stiffness = 1500f)
    )
}
