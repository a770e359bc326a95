package com.example.ui.components

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.Dp

/**
 * Shared spring presets for the app.
 *
 * - [snappySpring]: fast, low-overshoot spring for Float targets.
 * - [bouncySpring]: softer spring with more visible overshoot.
 * - [quickDpSpring]: same feel as [snappySpring] but for Dp-shaped targets.
 */
object AppMotion {
    /**
     * Damping ratios below 1 let each spring overshoot; bouncySpring pairs the lowest ratio with
     * lower stiffness, giving a slower, wider swing.
     */
    val snappySpring = spring<Float>(dampingRatio = 0.68f, stiffness = 1500f)
    val bouncySpring = spring<Float>(dampingRatio = 0.52f, stiffness = 400f)
    val quickDpSpring = spring<Dp>(dampingRatio = 0.72f, stiffness = 1500f)
}
