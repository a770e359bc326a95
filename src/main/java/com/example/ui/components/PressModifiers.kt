package com.example.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Press feedback shared by the screens: a springy shrink while pressed instead of a ripple.
 */

/** Shrinks the element to [scale] while [interactionSource] reports a press, springing back on release. */
fun Modifier.pressScale(interactionSource: InteractionSource, scale: Float): Modifier = composed {
    val pressed by interactionSource.collectIsPressedAsState()
    val current by animateFloatAsState(
        targetValue = if (pressed) scale else 1f,
        animationSpec = AppMotion.snappySpring,
        label = "press_scale"
    )
    graphicsLayer {
        scaleX = current
        scaleY = current
    }
}

/** Clickable without ripple whose only feedback is [pressScale] to [scale]; no presses while disabled. */
fun Modifier.bounceClick(
    enabled: Boolean = true,
    scale: Float = 0.9f,
    onClick: () -> Unit
): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    pressScale(interactionSource, scale)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClick = onClick
        )
}

/** Clickable that shows no indication at all. */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
