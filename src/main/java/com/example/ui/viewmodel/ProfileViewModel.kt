/*
 * Turns one user's profile stream from the repository into UI state and handles profile edits. The
 * stream is mapped to Loaded, failures become an Error state, and the result is shared in
 * viewModelScope, starting from Loading. Saving validates trimmed input before any coroutine
 * starts, then runs the repository update in the background while isSaving and feedback report
 * progress and outcome. Seeding runs separately and at most once in a row for the same uid.
 */
package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.firebase.UserProfileRepository
import com.example.data.model.UserProfile
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val repository: UserProfileRepository,
    private val currentUserId: String
) : ViewModel() {

    /**
     * Uses WhileSubscribed(STOP_TIMEOUT_MILLIS), so the repository stream stays active for 5
     * seconds after the last collector leaves and is restarted on the next subscription.
     */
    val profileState: StateFlow<ProfileUiState> =
        repository.observeProfile(currentUserId)
            .map<UserProfile?, ProfileUiState> { ProfileUiState.Loaded(it) }
            .catch { error ->
                // Prefer a Firestore error found anywhere in the cause chain
                val firestoreError = generateSequence(error) { it.cause }
                    .filterIsInstance<FirebaseFirestoreException>()
                    .firstOrNull()
                // Cancellation is rethrown only when the cause chain holds no Firestore error, so
                // ordinary cancellation never shows up as an Error state.
                if (firestoreError == null && error is CancellationException) throw error
                val rootError = firestoreError ?: error
                Log.w(TAG, "Error observing user profile", rootError)
                // If a FirebaseFirestoreException is wrapped in another exception, the UI gets the
                // Firestore message instead of the wrapper's.
                emit(ProfileUiState.Error(rootError.message ?: "Failed to load profile"))
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
                initialValue = ProfileUiState.Loading
            )

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    private val _feedback = MutableStateFlow<ProfileFeedback?>(null)
    val feedback: StateFlow<ProfileFeedback?> = _feedback.asStateFlow()

    // Uid for which seeding was already started, so it runs once per user
    private var seededForUid: String? = null

    fun ensureProfileSeeded(user: FirebaseUser) {
        // Compares only against the last seeded uid, so the sequence A, B, A seeds A twice.
        if (seededForUid == user.uid) return
        // Set before launching, so a repeat call returns at once even while the first seed is
        // still running; a failed seed is not retried for the same uid.
        seededForUid = user.uid
        viewModelScope.launch {
            repository.ensureProfileExists(user).onFailure { e ->
                Log.w(TAG, "Could not seed initial user profile", e)
            }
        }
    }

    fun saveProfile(displayName: String, phoneNumber: String, organization: String) {
        val cleanName = displayName.trim()
        val cleanPhone = phoneNumber.trim()
        val cleanOrg = organization.trim()

        // Limits apply after trimming, so "  Ann  " is checked and saved as "Ann". Empty phone and
        // organization values pass.
        if (cleanName.isEmpty()) {
            _feedback.value = ProfileFeedback("Please enter your full name.", true)
            return
        }
        if (cleanName.length > 80) {
            _feedback.value = ProfileFeedback("Name must be 80 characters or fewer.", true)
            return
        }
        if (cleanPhone.length > 24) {
            _feedback.value = ProfileFeedback("Phone number must be 24 characters or fewer.", true)
            return
        }
        if (cleanOrg.length > 100) {
            _feedback.value = ProfileFeedback("Organization must be 100 characters or fewer.", true)
            return
        }

        viewModelScope.launch {
            _isSaving.value = true
            // Clears any earlier message so it does not stay visible while this save runs.
            _feedback.value = null

            // Writes to currentUserId, not to the uid given to ensureProfileSeeded.
            val result = repository.updateProfile(
                currentUserId,
                cleanName,
                cleanPhone,
                cleanOrg
            )

            result.onSuccess {
                _feedback.value = ProfileFeedback("Profile saved to cloud", false)
            }.onFailure { e ->
                _feedback.value = ProfileFeedback(
                    e.localizedMessage ?: "Failed to update profile. Please try again.",
                    true
                )
            }

            _isSaving.value = false
        }
    }

    fun clearFeedback() {
        _feedback.value = null
    }

    private companion object {
        const val TAG = "ProfileVM"
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
