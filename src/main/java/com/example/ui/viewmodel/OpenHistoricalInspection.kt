/*
 * Rebuilds an inspection preview from a stored entity: the watermarked image loads on the IO
 * dispatcher if its file exists, telemetry and the analysis result are rebuilt from entity
 * columns, and UI state then switches to the audit preview.
 */
package com.example.ui.viewmodel

import com.example.data.db.InspectionEntity
import com.example.data.model.InspectionResult
import com.example.data.model.SensorTelemetry
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun InspectionViewModel.loadHistoricalInspection(entity: InspectionEntity) {
        val file = File(entity.watermarkedPath)
        // A missing file leaves the bitmap null, yet the file reference itself still goes into
        // state.
        val bitmap = if (file.exists()) {
            withContext(Dispatchers.IO) { loadWatermarkedBitmap(file) }
        } else null

        // GPS lock is inferred here: both coordinates exactly 0.0 count as unlocked.
        val telemetry = SensorTelemetry(
            latitude = entity.latitude,
            longitude = entity.longitude,
            altitudeMeters = entity.altitudeMeters,
            accuracyMeters = entity.accuracyMeters,
            bearingDegrees = entity.bearingDegrees,
            cardinalDirection = entity.cardinalDirection,
            timestampMillis = entity.timestamp,
            formattedAddressLine = entity.address,
            isGpsLocked = entity.latitude != 0.0 || entity.longitude != 0.0
        )
        // Items come from one comma-joined column; "a, b" becomes [a, b], and an empty column
        // yields a single empty item.
        val aiResult = InspectionResult(
            siteCategory = entity.siteCategory,
            sceneDescription = entity.sceneDescription,
            detectedItems = entity.detectedItemsRaw.split(",").map { it.trim() },
            safetyOrDefectNotes = entity.safetyNotes,
            verificationStatus = entity.verificationStatus,
            timestamp = entity.timestamp
        )
        // copy keeps all other state fields. activeEntityId links this preview to the stored
        // record.
        _uiState.value = _uiState.value.copy(
            currentScreen = AppScreen.AUDIT_PREVIEW,
            activeWatermarkedBitmap = bitmap,
            activeWatermarkedFile = file,
            activeGalleryUri = entity.galleryUri,
            activeTelemetry = telemetry,
            activeAiResult = aiResult,
            activeEntityId = entity.id
        )

}
