/*
 * Video recording presets, each mapped to a CameraX Quality with a label and a resolution
 * subtitle.
 */
package com.example.data.model

import androidx.camera.video.Quality

enum class VideoQualityOption(val label: String, val subtitle: String, val cameraQuality: Quality) {
    UHD("UHD", "4K 2160p", Quality.UHD),
    FHD("FHD", "1080p", Quality.FHD),
    HD("HD", "720p", Quality.HD),
    SD("SD", "480p", Quality.SD);

    companion object {
        /**
         * Null or unknown names default to HD.
         */
        fun fromName(name: String?): VideoQualityOption =
            entries.find { it.name == name } ?: HD
    }
}
