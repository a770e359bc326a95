/*
 * Camera orientation settings with labels; fromName restores a stored enum name, and unknown or
 * null names give AUTOMATIC.
 */
package com.example.data.model

enum class CameraRotationOption(val label: String) {
    AUTOMATIC("Automatic"),
    PORTRAIT("Portrait"),
    LANDSCAPE("Landscape");

    companion object {
        fun fromName(name: String?): CameraRotationOption {
            return entries.find { it.name == name } ?: AUTOMATIC
        }
    }
}
