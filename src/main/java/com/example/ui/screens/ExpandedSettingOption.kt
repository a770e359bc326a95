/*
 * Lists the setting sections as fixed enum constants, with NONE as one more constant.
 */
package com.example.ui.screens

enum class ExpandedSettingOption {
    NONE,
    PROFILE,
    PHOTO_QUALITY,
    VIDEO_QUALITY,
    STAMP_WATERMARK,
    LANGUAGE,
    APPEARANCE,
    HELP_SUPPORT,
    VOLUME_ACTION,
    SCREEN_TAP,
    CAMERA_ROTATION
}
