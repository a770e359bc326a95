package com.example.data.model

import java.util.Locale

/**
 * Stamp and watermark text for one AppLanguage, built by AppLocalization.getStampStrings.
 * dateTimeLocale formats the stamp's date and time.
 */
data class LocalizedStampStrings(
    val latPrefix: String,
    val lonPrefix: String,
    val notePrefix: String,
    val capturedByPrefix: String,
    val defaultCameraLabel: String,
    val defaultWatermarkStamp: String,
    val scanningGpsMessage: String,
    val waitingForFixMessage: String,
    val dateTimeLocale: Locale
)
