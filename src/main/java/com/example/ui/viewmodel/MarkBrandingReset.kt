/*
 * Restores the default camera label, drops the custom logo and sets a confirmation toast.
 */
package com.example.ui.viewmodel

suspend fun InspectionViewModel.markBrandingReset() {
        _uiState.value = _uiState.value.copy(
            customLabel = UiState.DEFAULT_CAMERA_LABEL,
            customLogoBitmap = null,
            toastMessage = "Label & logo reset to default"
        )
    }
