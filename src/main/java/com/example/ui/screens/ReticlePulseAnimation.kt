/*
 * Plays the reticle pulse: springs the scale to 1, holds for 700 ms, then fades alpha to 0.45 over
 * 250 ms. Each step suspends until it finishes, so cancelling the caller stops the rest of the
 * sequence.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import com.example.ui.components.AppMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class ReticlePulseAnimation(
  private val reticleScale: Animatable<Float, AnimationVector1D>,
  private val reticleAlpha: Animatable<Float, AnimationVector1D>,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    reticleScale.animateTo(1f, AppMotion.snappySpring)
    delay(700)
    reticleAlpha.animateTo(0.45f, animationSpec = tween(250))
  }
}
