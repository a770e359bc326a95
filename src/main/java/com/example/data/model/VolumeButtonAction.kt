/*
 * Choices for what the hardware volume buttons do.
 */
package com.example.data.model

enum class VolumeButtonAction(val label: String) {
    PHOTO_CAPTURE("Photo Capture"),
    VOLUME("Volume"),
    ZOOM("Zoom");

    companion object {
        /**
         * Unknown or null names fall back to PHOTO_CAPTURE.
         */
        fun fromName(name: String?): VolumeButtonAction =
            entries.find { it.name == name } ?: PHOTO_CAPTURE
    }
}
