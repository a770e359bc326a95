/*
 * Photo capture presets, each pairing a JPEG quality with a longest-edge pixel limit.
 */
package com.example.data.model

enum class PhotoQualityOption(
    val label: String,
    val jpegQuality: Int,
    val maxLongEdgePx: Int
) {
    LOW("Low", 72, 960),
    MEDIUM("Medium", 80, 1280),
    HIGH("High", 85, 1920);

    companion object {
        /**
         * Null or unmatched names yield HIGH.
         */
        fun fromName(name: String?): PhotoQualityOption =
            entries.find { it.name == name } ?: HIGH
    }
}
