/*
 * Models profile screen state as loading, loaded (profile may be null), or failed with a message.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserProfile

sealed interface ProfileUiState {
    data object Loading : ProfileUiState
    data class Loaded(val profile: UserProfile?) : ProfileUiState
    data class Error(val message: String) : ProfileUiState
}
