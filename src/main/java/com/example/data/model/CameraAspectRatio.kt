/*
 * Capture aspect ratios; each portrait value is the reciprocal of its landscape value.
 */
package com.example.data.model

enum class CameraAspectRatio(
    val label: String,
    val portraitRatio: Float,
    val landscapeRatio: Float
) {
    RATIO_4_3("4:3", 0.75f, 4f / 3f),
    RATIO_16_9("16:9", 9f / 16f, 16f / 9f)
}
