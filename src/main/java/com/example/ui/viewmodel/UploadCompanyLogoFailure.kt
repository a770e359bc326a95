/*
 * Reports a failed logo selection to the user through the toast message in UI state.
 */
package com.example.ui.viewmodel

internal fun InspectionViewModel.uploadCompanyLogoFailure() {
    _uiState.value = _uiState.value.copy(toastMessage = "Could not load selected image")
}
