/*
 * Passes each compass sample's bearing to the GPS manager, then mirrors azimuth, cardinal
 * direction and tilt into the UI state while the viewfinder is showing.
 */
package com.example.ui.viewmodel

import com.example.data.telemetry.CompassData

/**
 * Handles a new compass sample using InspectionViewModel's existing state.
 */
internal suspend fun InspectionViewModel.handleCompassData(data: CompassData) {
    gpsManager.updateBearing(data.azimuthDegrees, data.cardinalDirection)
    val current = _uiState.value
    // The bearing update above runs on every screen, but the state changes only on the viewfinder
    // with compass or level on; a feature that is off keeps its previous value.
    if (current.currentScreen != AppScreen.VIEWFINDER || (!current.isCompassEnabled && !current.isCameraLevelEnabled)) return
    _uiState.value = current.copy(
        compassAzimuthDegrees = if (current.isCompassEnabled) data.azimuthDegrees else current.compassAzimuthDegrees,
        compassCardinal = if (current.isCompassEnabled) data.cardinalDirection else current.compassCardinal,
        tiltDegrees = if (current.isCameraLevelEnabled) data.tiltDegrees else current.tiltDegrees
    )
}
