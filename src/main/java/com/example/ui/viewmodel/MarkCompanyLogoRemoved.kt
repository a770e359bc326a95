/*
 * Clears the custom logo from UI state and sets a confirmation toast.
 */
package com.example.ui.viewmodel

suspend fun InspectionViewModel.markCompanyLogoRemoved() {
        _uiState.value =
            _uiState.value.copy(customLogoBitmap = null, toastMessage = "Company logo removed")
    }
