/*
 * Stores each sensor snapshot in the UI state, then asks MapTileFetcher to prefetch a map
 * thumbnail in viewModelScope when the snapshot carries coordinates.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.viewModelScope

import com.example.data.model.SensorTelemetry
import com.example.data.telemetry.MapTileFetcher

/**
 * Handles one sensor snapshot using InspectionViewModel's existing state.
 */
internal fun InspectionViewModel.handleSensorTelemetry(tel: SensorTelemetry) {
    _uiState.value = _uiState.value.copy(
        telemetry = tel
    )
    if (tel.hasCoordinates) {
        MapTileFetcher.prefetchThumbnail(viewModelScope, tel.latitude, tel.longitude)
    }
}
