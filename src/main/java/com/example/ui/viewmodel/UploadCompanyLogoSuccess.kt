/*
 * Stores the already-scaled logo bitmap in UI state and sets a toast confirming the upload.
 */
package com.example.ui.viewmodel

import android.graphics.Bitmap

internal fun InspectionViewModel.uploadCompanyLogoSuccess(scaled: Bitmap) {
    _uiState.value = _uiState.value.copy(
        customLogoBitmap = scaled,
        toastMessage = "Company logo uploaded"
    )
}
