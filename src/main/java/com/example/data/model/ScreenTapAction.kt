/*
 * Choices for what a tap on the screen does.
 */
package com.example.data.model

enum class ScreenTapAction(val label: String) {
    CAPTURE_IMAGE("Capture Image"),
    FOCUS("Focus");

    companion object {
        /**
         * Matches the exact enum name; null or unknown input gives FOCUS.
         */
        fun fromName(name: String?): ScreenTapAction =
            entries.find { it.name == name } ?: FOCUS
    }
}
