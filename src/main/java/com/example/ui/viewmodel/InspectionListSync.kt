package com.example.ui.viewmodel

import com.example.data.db.InspectionEntity

import kotlinx.coroutines.flow.update

/**
 * Publishes a DAO emission through InspectionViewModel's existing StateFlow.
 */
internal fun InspectionViewModel.updateInspectionList(list: List<InspectionEntity>) {
    // `update` applies the copy atomically, so concurrent changes to other fields are kept.
    _uiState.update { it.copy(pastInspections = list) }
}
