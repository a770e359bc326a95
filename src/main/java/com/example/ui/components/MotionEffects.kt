package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Small shared animations: a pop when a value changes, a pulsing dot and a staggered entrance.
 */

/**
 * Plays a short pop (up to [peakScale], then a spring back to 1) each time [value] changes. The
 * first composition does not pop.
 */
@Composable
fun PopOnChange(
    value: Any?,
    modifier: Modifier = Modifier,
    peakScale: Float,
    content: @Composable () -> Unit
) {
    val scale = remember { Animatable(1f) }
    val firstRun = remember { mutableStateOf(true) }
    LaunchedEffect(value) {
        if (firstRun.value) {
            firstRun.value = false
            return@LaunchedEffect
        }
        scale.animateTo(peakScale, tween(90, easing = FastOutSlowInEasing))
        scale.animateTo(1f, AppMotion.bouncySpring)
    }
    Box(
        modifier = modifier.graphicsLayer {
            scaleX = scale.value
            scaleY = scale.value
        },
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/** A [size] dot in [color] whose opacity pulses without end. */
@Composable
fun PulsingDot(color: Color, size: Dp) {
    val transition = rememberInfiniteTransition(label = "pulsing_dot")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulsing_dot_alpha"
    )
    Box(
        Modifier
            .size(size)
            .graphicsLayer { this.alpha = alpha }
            .background(color, CircleShape)
    )
}

/**
 * Fades and slides [content] in after index × [baseDelayMs] ms, so the items of a list appear
 * one after another.
 */
@Composable
fun StaggeredReveal(index: Int, baseDelayMs: Int, content: @Composable () -> Unit) {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(index * baseDelayMs.toLong())
        progress.animateTo(1f, tween(240, easing = FastOutSlowInEasing))
    }
    Box(
        Modifier.graphicsLayer {
            alpha = progress.value
            translationY = (1f - progress.value) * 12.dp.toPx()
        }
    ) {
        content()
    }
}
