package com.example.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * Collects inspections from the DAO and publishes each list on the main thread.
 */
internal suspend fun InspectionViewModel.observeInspections() {
    // `collectLatest` cancels a publish that is still pending when a newer list arrives.
    database.inspectionDao().getAllInspections().collectLatest { list ->
        withContext(Dispatchers.Main) {
            updateInspectionList(list)
        }
    }
}
