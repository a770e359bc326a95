/*
 * The AI audit report's jobs: analysing the open photo, saving it to the phone gallery and the
 * report's text for the clipboard.
 */
package com.example.ui.viewmodel

import android.content.Context
import kotlinx.coroutines.flow.update

/**
 * Runs the AI audit on the open photo with its telemetry and stores the result on its row. With
 * no API key the service answers with its offline analysis of the telemetry; a failed analysis
 * leaves the row as it was and is told in a toast.
 */
internal suspend fun InspectionViewModel.runInspectionAudit() {
    val opened = _uiState.value
    val bitmap = opened.activeWatermarkedBitmap ?: return
    val telemetry = opened.activeTelemetry ?: return
    _uiState.update { it.copy(isAnalyzing = true) }
    val result = geminiService.analyzeInspectionPhoto(bitmap, telemetry)
        .onFailure { showToast("AI audit failed: ${it.message}") }.getOrNull()
    if (result != null && opened.activeEntityId != null) {
        database.inspectionDao().updateAiMetadata(
            opened.activeEntityId, result.siteCategory, result.sceneDescription,
            result.detectedItems.joinToString(", "), result.safetyOrDefectNotes, result.verificationStatus
        )
    }
    // Another report may have been opened meanwhile; its result is not replaced.
    _uiState.update {
        if (result != null && it.activeEntityId == opened.activeEntityId) it.copy(isAnalyzing = false, activeAiResult = result)
        else it.copy(isAnalyzing = false)
    }
}

/** Saves the open photo to the phone gallery, unless it is there already, and keeps its URI on the row. */
internal suspend fun InspectionViewModel.saveAuditPhotoToGallery() {
    val opened = _uiState.value
    if (opened.activeGalleryUri.startsWith("content://")) {
        showToast("Already saved to Phone Gallery")
        return
    }
    val file = opened.activeWatermarkedFile?.takeIf { it.isFile }
    val uri = file?.let { watermarkEngine.exportJpegBytesToGallery(it.readBytes(), it.nameWithoutExtension) }
    if (uri == null) {
        showToast("Could not save the photo")
        return
    }
    opened.activeEntityId?.let { database.inspectionDao().updateGalleryUri(it, uri.toString()) }
    _uiState.update { it.copy(activeGalleryUri = uri.toString()) }
    showToast("Saved to Phone Gallery")
}

/** The report as text: the analysis, then where and when the photo was taken. */
internal fun auditReportText(state: UiState): String {
    val result = state.activeAiResult
    val telemetry = state.activeTelemetry
    return listOfNotNull(
        "AI Audit Report",
        result?.let { "Site: ${it.siteCategory} (${it.verificationStatus})" },
        result?.sceneDescription,
        result?.let { "Detected: ${it.detectedItems.joinToString(", ")}" },
        result?.let { "Notes: ${it.safetyOrDefectNotes}" },
        telemetry?.let { "GPS: ${it.formattedCoordinates} (${it.formattedDms})" },
        telemetry?.let { "Altitude: ${it.formattedAltitude}, heading ${it.bearingDegrees.toInt()}° ${it.cardinalDirection}" },
        telemetry?.let { "Address: ${it.fullAddress}" },
        telemetry?.let { "Time: ${it.formattedDateTimeUtc}" }
    ).joinToString("\n")
}

/** Copies the open report's text to the clipboard. */
internal fun InspectionViewModel.copyAuditReportText(context: Context) {
    copyToClipboard(context, "AI audit report", auditReportText(_uiState.value), "Report copied")
}
