/*
 * Holds one immutable snapshot of everything the camera UI shows, from the live viewfinder and
 * sensor readings through settings, capture progress, the active preview, the inspection gallery,
 * the free-use quota and paywall, down to a one-off toast message. The constructor defaults form
 * the starting state. As a data class it is updated with copy(), which gives a new instance with
 * only the named fields replaced. Two counters in the class body are derived from the usage fields
 * on each read.
 */
package com.example.ui.viewmodel

import android.graphics.Bitmap
import com.example.data.db.InspectionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.AppThemeMode
import com.example.data.model.CameraAspectRatio
import com.example.data.model.CameraRotationOption
import com.example.data.model.CaptureMode
import com.example.data.model.FocusMode
import com.example.data.model.GridMode
import com.example.data.model.InspectionResult
import com.example.data.model.PhotoQualityOption
import com.example.data.model.ScreenTapAction
import com.example.data.model.SensorTelemetry
import com.example.data.model.TimerOption
import com.example.data.model.VideoQualityOption
import com.example.data.model.VolumeButtonAction
import com.example.data.model.WhiteBalanceShade
import java.io.File

/**
 * Every field has a default, so UiState() alone is a valid initial state. Nullable fields such as
 * the active bitmap, file and entity id use null to mean nothing is selected or open. equals,
 * hashCode, toString and copy cover only these constructor properties.
 */
data class UiState(
    val currentScreen: AppScreen = AppScreen.VIEWFINDER,
    val telemetry: SensorTelemetry = SensorTelemetry(),
    val tiltDegrees: Float = 0f,

    // Viewfinder State
    val captureMode: CaptureMode = CaptureMode.PHOTO,
    val recordAudioEnabled: Boolean = true,
    val isRecordingVideo: Boolean = false,
    val isRecordingPaused: Boolean = false,
    val isFinalizingVideo: Boolean = false,
    val isSwitchingCameraWhileRecording: Boolean = false,
    val recordingDurationSeconds: Int = 0,
    val recordingSegmentCount: Int = 1,
    val isTorchOn: Boolean = false,
    val isBackCamera: Boolean = true,
    val aspectRatio: CameraAspectRatio = CameraAspectRatio.RATIO_4_3,
    
    val gridMode: GridMode = GridMode.OFF,
    val timerOption: TimerOption = TimerOption.OFF,
    val countdownRemaining: Int = 0,
    val focusMode: FocusMode = FocusMode.AUTO,
    val manualFocusRatio: Float = 0.5f,
    val isMirrorEnabled: Boolean = false,
    val isShutterSoundEnabled: Boolean = true,
    val whiteBalance: WhiteBalanceShade = WhiteBalanceShade.AUTO,
    val isCameraLevelEnabled: Boolean = false,
    val isCompassEnabled: Boolean = false,
    val compassAzimuthDegrees: Float = 0f,
    val compassCardinal: String = "N",
    val customOverlayText: String = "",
    val isProToolsExpanded: Boolean = false,
    val linearZoom: Float = 0f,
    val zoomRatio: Float = 1f,
    // Letter spacing (sp) of the custom text shown on the viewfinder.
    val customTextSpacing: Float = 0f,
    
    // Settings Screen & Dynamic Preferences
    val appLanguage: AppLanguage = AppLanguage.ENGLISH,
    val stampLanguage: AppLanguage = AppLanguage.ENGLISH,
    val appThemeMode: AppThemeMode = AppThemeMode.SYSTEM,
    val photoQuality: PhotoQualityOption = PhotoQualityOption.HIGH,
    val videoQuality: VideoQualityOption = VideoQualityOption.HD,
    val volumeButtonAction: VolumeButtonAction = VolumeButtonAction.PHOTO_CAPTURE,
    val screenTapAction: ScreenTapAction = ScreenTapAction.FOCUS,
    val cameraRotation: CameraRotationOption = CameraRotationOption.AUTOMATIC,
    
    // AI / Processing / Viewfinder flashes
    val isCapturing: Boolean = false,
    val shutterFlashCount: Int = 0,
    val pendingSavesCount: Int = 0,
    // The most recently captured still, used as a thumbnail on the viewfinder
    // gallery button.
    val optimisticGalleryThumb: Bitmap? = null,
    val isAnalyzing: Boolean = false,
    val customLabel: String = DEFAULT_CAMERA_LABEL,
    val customLogoBitmap: Bitmap? = null,

    // Active Editing / Preview Store
    val activeWatermarkedBitmap: Bitmap? = null,
    val activeWatermarkedFile: File? = null,
    val activeGalleryUri: String = "",
    val activeTelemetry: SensorTelemetry? = null,
    val activeAiResult: InspectionResult? = null,
    val activeEntityId: Long? = null,

    // Database Records Grid
    val pastInspections: List<InspectionEntity> = emptyList(),
    val selectedGalleryIndex: Int = 0,
    val isGalleryDetailOpen: Boolean = false,
    val editingEntity: InspectionEntity? = null,

    // Freemium / Paywall Freemium state
    val isProUnlocked: Boolean = false,
    val unlockedAccount: String = "",
    val freePhotosUsed: Int = 0,
    val freeVideosUsed: Int = 0,
    val showPaywallSheet: Boolean = false,
    val isVerifyingUnlock: Boolean = false,
    val paywallErrorMessage: String? = null,
    
    // Notifications / Toasters
    val toastMessage: String? = null
) {
    // The constant is compile-time and needs no instance, so it can also be read outside this
    // class as UiState.DEFAULT_CAMERA_LABEL.
    companion object {
        /**
         * The default value of customLabel is taken from here, so a freshly created state carries
         * this label.
         */
        const val DEFAULT_CAMERA_LABEL = "indiGPS"
    }

    // The value is computed from freePhotosUsed on each access and is not stored, so copy() cannot
    // set it. The floor at zero keeps overuse from going negative: 3 used gives 7, while 12 used
    // gives -2, which becomes 0.
    val freePhotosRemaining: Int get() = (10 - freePhotosUsed).coerceAtLeast(0)
    // The quota here is one video. 0 used gives 1, and any count of 1 or more gives 0.
    val freeVideosRemaining: Int get() = (1 - freeVideosUsed).coerceAtLeast(0)
}
