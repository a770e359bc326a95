package com.example.ui.viewmodel

/**
 * Represents the different screens available in the app.
 */
enum class AppScreen {
    VIEWFINDER,
    AUDIT_PREVIEW,
    GALLERY,
    PHOTO_EDITOR,
    SETTINGS
}
