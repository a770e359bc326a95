package com.example.data.telemetry

/**
 * The defaults describe a north-facing, level reading, which is what the flow holds before any
 * sensor event.
 */
data class CompassData(
    val azimuthDegrees: Float = 0f, // 0 = North, 90 = East, 180 = South, 270 = West
    val cardinalDirection: String = "N",
    val tiltDegrees: Float = 0f
)
