package com.example.data.model

/**
 * Settings-screen text for one AppLanguage, built by AppLocalization.getUiStrings.
 */
data class LocalizedUiStrings(
    val settingsTitle: String,
    val settingsSubtitle: String,
    val categoryGeneral: String,
    val labelLanguage: String,
    val labelStampLanguage: String,
    val labelAppTheme: String,
    val categoryCamera: String,
    val labelPhotoQuality: String,
    val labelVideoQuality: String,
    val labelVolumeKeyAction: String,
    val labelScreenTapAction: String,
    val categoryStampWatermark: String,
    val labelCameraRotation: String,
    val labelWatermarkSettings: String,
    val categoryHelpSupport: String,
    val labelHowToUse: String,
    val labelFaq: String,
    val labelShareApp: String,
    val labelPrivacyLegal: String,
    val labelAppVersion: String,
    val labelSettingsSaved: String
)
