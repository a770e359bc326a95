/*
 * Holds one image's size and camera fields and formats them into display labels, each showing a
 * dash while its inputs are zero or negative.
 */
package com.example.ui.components

import java.util.Locale

data class GalleryExifInfo(
    val fileName: String = "",
    val widthPx: Int = 0,
    val heightPx: Int = 0,
    val fileSizeBytes: Long = 0,
    val mimeLabel: String = "JPEG",
    val cameraModel: String? = null,
    val aperture: String? = null,
    val iso: String? = null,
    val focalLength: String? = null,
    val exposureTime: String? = null,
) {
    val megapixelsLabel: String
        get() {
            if (widthPx <= 0 || heightPx <= 0) return "—"
            // Converting to Double first keeps the product from overflowing Int; 4000 × 3000 gives
            // 12.0 MP.
            val mp = (widthPx.toDouble() * heightPx.toDouble()) / 1_000_000.0
            return String.format(Locale.US, "%.1f MP", mp)
        }

    val resolutionLabel: String
        get() = if (widthPx > 0 && heightPx > 0) "$widthPx × $heightPx" else "—"

    val fileSizeLabel: String
        get() = when {
            fileSizeBytes <= 0L -> "—"
            // Sizes below one MiB show whole KB, so 512000 bytes gives 500 KB; larger sizes show
            // two decimals, so 3145728 gives 3.00 MB.
            fileSizeBytes < 1024L * 1024L -> {
                val kb = fileSizeBytes / 1024.0
                String.format(Locale.US, "%.0f KB", kb)
            }
            else -> {
                val mb = fileSizeBytes / (1024.0 * 1024.0)
                String.format(Locale.US, "%.2f MB", mb)
            }
        }
}
