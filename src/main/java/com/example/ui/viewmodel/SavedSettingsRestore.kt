/*
 * Applies one saved settings snapshot to the UI state with a single copy and assignment, so
 * collectors of the state see all restored preferences in one emission.
 */
package com.example.ui.viewmodel

import android.graphics.Bitmap

import com.example.data.model.AppLanguage
import com.example.data.model.AppThemeMode
import com.example.data.model.CameraRotationOption
import com.example.data.model.PhotoQualityOption
import com.example.data.model.ScreenTapAction
import com.example.data.model.VideoQualityOption
import com.example.data.model.VolumeButtonAction

/**
 * Applies a saved settings snapshot to InspectionViewModel's UI state.
 */
internal fun InspectionViewModel.restoreSavedSettings(
    savedLogo: Bitmap?,
    savedRecordAudio: Boolean,
    savedShutterSound: Boolean,
    savedAppLanguage: AppLanguage,
    savedStampLanguage: AppLanguage,
    savedThemeMode: AppThemeMode,
    savedPhotoQuality: PhotoQualityOption,
    savedVideoQuality: VideoQualityOption,
    savedVolumeAction: VolumeButtonAction,
    savedScreenTap: ScreenTapAction,
    savedRotation: CameraRotationOption,
    savedLabel: String,
    savedProUnlocked: Boolean,
    savedUnlockedAccount: String,
    savedPhotosUsed: Int,
    savedVideosUsed: Int
) {
    // Copying from the current value keeps fields outside the snapshot, such as telemetry, as they
    // are.
    val current = _uiState.value
    // Every snapshot field overwrites state unconditionally, even an empty label or zero counts,
    // except the logo: a null savedLogo keeps the bitmap already in state. For example,
    // savedPhotosUsed 3 sets freePhotosUsed to 3, while a missing logo leaves the current one.
    _uiState.value = current.copy(
        customLogoBitmap = savedLogo ?: current.customLogoBitmap,
        recordAudioEnabled = savedRecordAudio,
        isShutterSoundEnabled = savedShutterSound,
        appLanguage = savedAppLanguage,
        stampLanguage = savedStampLanguage,
        appThemeMode = savedThemeMode,
        photoQuality = savedPhotoQuality,
        videoQuality = savedVideoQuality,
        volumeButtonAction = savedVolumeAction,
        screenTapAction = savedScreenTap,
        cameraRotation = savedRotation,
        customLabel = savedLabel,
        isProUnlocked = savedProUnlocked,
        unlockedAccount = savedUnlockedAccount,
        freePhotosUsed = savedPhotosUsed,
        freeVideosUsed = savedVideosUsed
    )
}
