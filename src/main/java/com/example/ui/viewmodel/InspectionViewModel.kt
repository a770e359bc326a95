package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ai.GeminiVisionService
import com.example.data.billing.AutoUnlockManager
import com.example.data.billing.TrialManager
import com.example.data.billing.UnlockVerificationResult
import com.example.data.db.AppDatabase
import com.example.data.db.InspectionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.AppThemeMode
import com.example.data.model.CameraRotationOption
import com.example.data.model.CaptureMode
import com.example.data.model.FocusMode
import com.example.data.model.PhotoQualityOption
import com.example.data.model.ScreenTapAction
import com.example.data.model.VideoQualityOption
import com.example.data.model.VolumeButtonAction
import com.example.data.telemetry.CompassManager
import com.example.data.telemetry.GpsLocationManager
import com.example.data.watermark.VideoStampOverlayRenderer
import com.example.data.watermark.VideoStampState
import com.example.data.watermark.WatermarkEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The app's one view model: owns the services (watermark engine, database, licence and trial,
 * GPS, compass, AI audit) and the [UiState] every screen draws. The members of each job live
 * beside it in `ui/viewmodel/` as extension functions and task classes; this class holds the
 * state they share, navigation, toasts, sensors and the saved settings.
 */
class InspectionViewModel(application: Application) : AndroidViewModel(application) {

    internal val tag = "InspectionViewModel"

    internal val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    internal val watermarkEngine = WatermarkEngine(application)
    internal val database: AppDatabase = AppDatabase.getDatabase(application)
    internal val autoUnlockManager = AutoUnlockManager(application)
    internal val trialManager = TrialManager(application)
    internal val gpsManager = GpsLocationManager(application, viewModelScope)
    internal val compassManager = CompassManager(application)
    internal val geminiService = GeminiVisionService(application)

    /** Runs CameraX capture callbacks off the main thread. */
    internal val captureExecutor: Executor = Executors.newSingleThreadExecutor()

    /** Set while the video stamp overlay effect is bound to the camera. */
    @Volatile
    internal var isVideoOverlayBound: Boolean = false

    internal val settingsPrefs = application.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)

    /** The saved company logo, kept in app storage. */
    internal val logoFile: File get() = File(getApplication<Application>().filesDir, LOGO_FILE_NAME)

    private var sensorsRunning = false

    init {
        loadSavedSettings()
        viewModelScope.launch { observeInspections() }
        viewModelScope.launch { gpsManager.telemetryFlow.collect { handleSensorTelemetry(it) } }
        viewModelScope.launch { compassManager.compassFlow.collect { handleCompassData(it) } }
        startLocationTracking()
    }

    private fun loadSavedSettings() {
        val p = settingsPrefs
        restoreSavedSettings(
            savedLogo = logoFile.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.absolutePath) },
            savedRecordAudio = p.getBoolean(KEY_RECORD_AUDIO, true),
            savedShutterSound = p.getBoolean(KEY_SHUTTER_SOUND, true),
            savedAppLanguage = AppLanguage.fromCode(p.getString(KEY_APP_LANGUAGE, null)),
            savedStampLanguage = AppLanguage.fromCode(p.getString(KEY_STAMP_LANGUAGE, null)),
            savedThemeMode = AppThemeMode.fromName(p.getString(KEY_THEME_MODE, null)),
            savedPhotoQuality = PhotoQualityOption.fromName(p.getString(KEY_PHOTO_QUALITY, null)),
            savedVideoQuality = VideoQualityOption.fromName(p.getString(KEY_VIDEO_QUALITY, null)),
            savedVolumeAction = VolumeButtonAction.fromName(p.getString(KEY_VOLUME_ACTION, null)),
            savedScreenTap = ScreenTapAction.fromName(p.getString(KEY_SCREEN_TAP, null)),
            savedRotation = CameraRotationOption.fromName(p.getString(KEY_ROTATION, null)),
            savedLabel = p.getString(KEY_LABEL, null) ?: UiState.DEFAULT_CAMERA_LABEL,
            savedProUnlocked = autoUnlockManager.isLifetimeProUnlocked(),
            savedUnlockedAccount = autoUnlockManager.getUnlockedAccount(),
            savedPhotosUsed = trialManager.photosUsed,
            savedVideosUsed = trialManager.videosUsed
        )
        gpsManager.setGeocodeLocale(Locale.forLanguageTag(_uiState.value.stampLanguage.code))
    }

    /** Writes one setting so the next start restores it. */
    internal fun saveSetting(key: String, value: Any) {
        settingsPrefs.edit().apply {
            if (value is Boolean) putBoolean(key, value) else putString(key, value.toString())
        }.apply()
    }

    fun navigateTo(screen: AppScreen) {
        _uiState.update { it.copy(currentScreen = screen) }
    }

    fun resetToViewfinder() {
        _uiState.update {
            it.copy(
                currentScreen = AppScreen.VIEWFINDER,
                activeWatermarkedBitmap = null,
                activeWatermarkedFile = null,
                activeGalleryUri = "",
                activeTelemetry = null,
                activeAiResult = null,
                activeEntityId = null,
                isAnalyzing = false
            )
        }
    }

    fun showToast(message: String) {
        _uiState.update { it.copy(toastMessage = message) }
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    /** Starts GPS tracking and the compass; the managers ask for nothing when permission is missing. */
    fun startLocationTracking() {
        gpsManager.startTracking()
        compassManager.startListening()
        sensorsRunning = true
    }

    fun pauseSensors() {
        if (!sensorsRunning) return
        gpsManager.stopTracking()
        compassManager.stopListening()
        sensorsRunning = false
    }

    fun resumeSensors() {
        if (!sensorsRunning) startLocationTracking()
    }

    fun setPhotoQuality(quality: PhotoQualityOption) {
        saveSetting(KEY_PHOTO_QUALITY, quality.name)
        _uiState.update { it.copy(photoQuality = quality) }
    }

    fun setVideoQuality(quality: VideoQualityOption) {
        saveSetting(KEY_VIDEO_QUALITY, quality.name)
        _uiState.update { it.copy(videoQuality = quality) }
    }

    fun setVolumeButtonAction(action: VolumeButtonAction) {
        saveSetting(KEY_VOLUME_ACTION, action.name)
        _uiState.update { it.copy(volumeButtonAction = action) }
    }

    fun setScreenTapAction(action: ScreenTapAction) {
        saveSetting(KEY_SCREEN_TAP, action.name)
        _uiState.update { it.copy(screenTapAction = action) }
    }

    fun setCameraRotation(rotation: CameraRotationOption) {
        saveSetting(KEY_ROTATION, rotation.name)
        _uiState.update { it.copy(cameraRotation = rotation) }
    }

    fun setAppLanguage(language: AppLanguage) {
        saveSetting(KEY_APP_LANGUAGE, language.code)
        _uiState.update { it.copy(appLanguage = language) }
    }

    fun setStampLanguage(language: AppLanguage) {
        saveSetting(KEY_STAMP_LANGUAGE, language.code)
        _uiState.update { it.copy(stampLanguage = language) }
        gpsManager.setGeocodeLocale(Locale.forLanguageTag(language.code))
    }

    fun setAppThemeMode(mode: AppThemeMode) {
        saveSetting(KEY_THEME_MODE, mode.name)
        _uiState.update { it.copy(appThemeMode = mode) }
    }

    /** Saves the stamp label; a blank label falls back to the default one. */
    fun saveSettings(label: String) {
        val newLabel = label.trim().ifBlank { UiState.DEFAULT_CAMERA_LABEL }
        saveSetting(KEY_LABEL, newLabel)
        _uiState.update { it.copy(customLabel = newLabel, toastMessage = "Settings saved") }
    }

    fun toggleRecordAudio() {
        val enabled = !_uiState.value.recordAudioEnabled
        saveSetting(KEY_RECORD_AUDIO, enabled)
        _uiState.update { it.copy(recordAudioEnabled = enabled) }
    }

    fun toggleShutterSound() {
        val enabled = !_uiState.value.isShutterSoundEnabled
        saveSetting(KEY_SHUTTER_SOUND, enabled)
        _uiState.update { it.copy(isShutterSoundEnabled = enabled) }
    }

    /** Clears what belongs to the signed-out account: its Pro status and the screen it was on. */
    fun onUserSignedOut() {
        _uiState.update {
            it.copy(
                currentScreen = AppScreen.VIEWFINDER,
                isProUnlocked = false,
                unlockedAccount = "",
                showPaywallSheet = false,
                paywallErrorMessage = null
            )
        }
    }

    // ── capture (viewfinder, photo, video, timer) ──
    private val volumeCaptureTriggers = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Volume-key shutter presses; the viewfinder collects them into a timed capture. */
    val volumeCaptureTrigger: SharedFlow<Unit> = volumeCaptureTriggers.asSharedFlow()

    /** The pending self-timer capture, cancelled by [cancelCountdown]. */
    private var timedCaptureJob: Job? = null

    /** The video being recorded, kept across a camera switch. */
    internal var activeRecording: Recording? = null

    fun emitVolumeCaptureTrigger() {
        volumeCaptureTriggers.tryEmit(Unit)
    }

    /** Starts a capture after the self-timer (Off, 3 s or 5 s); one at a time. */
    fun triggerActionWithTimer(
        imageCapture: ImageCapture?,
        videoCapture: VideoCapture<Recorder>?,
        hasAudioPermission: Boolean,
        capturePreviewThumb: () -> Bitmap?,
        captureFullPreviewBitmap: () -> Bitmap?
    ) {
        if (timedCaptureJob?.isActive == true) return
        timedCaptureJob = viewModelScope.launch {
            triggerActionWithTimer(
                timerSecs = _uiState.value.timerOption.seconds,
                imageCapture = imageCapture,
                videoCapture = videoCapture,
                hasAudioPermission = hasAudioPermission,
                previewSnapshotProvider = capturePreviewThumb,
                fullPreviewBitmapProvider = captureFullPreviewBitmap
            )
        }
    }

    /** The shutter: stops a running recording, otherwise takes a photo or starts a video. */
    fun onShutterPressed(
        imageCapture: ImageCapture?,
        videoCapture: VideoCapture<Recorder>?,
        hasAudioPermission: Boolean,
        captureFullPreviewBitmap: () -> Bitmap?
    ) {
        if (_uiState.value.isRecordingVideo) return stopRecording()
        triggerActionWithTimer(imageCapture, videoCapture, hasAudioPermission, { null }, captureFullPreviewBitmap)
    }

    /** Stops the self-timer before it fires; a capture already under way goes on. */
    fun cancelCountdown() {
        if (_uiState.value.countdownRemaining > 0) timedCaptureJob?.cancel()
        _uiState.update { it.copy(countdownRemaining = 0) }
    }

    fun stopRecording() {
        activeRecording?.stop()
    }

    fun togglePauseRecording() {
        val recording = activeRecording ?: return
        if (_uiState.value.isRecordingPaused) recording.resume() else recording.pause()
    }

    fun setCaptureMode(mode: CaptureMode) {
        if (!_uiState.value.isRecordingVideo) _uiState.update { it.copy(captureMode = mode) }
    }

    /** Without the microphone, video mode is left for photo mode. */
    fun setProVideoEnabled(value: Boolean) {
        if (!value) setCaptureMode(CaptureMode.PHOTO)
    }

    fun toggleCameraFacing() {
        _uiState.update { it.copy(isBackCamera = !it.isBackCamera) }
    }

    fun switchCamera() = toggleCameraFacing()

    fun beginCameraSwitchDuringRecording() {
        _uiState.update { it.copy(isSwitchingCameraWhileRecording = true) }
    }

    fun completeCameraSwitchDuringRecording() {
        _uiState.update { it.copy(isSwitchingCameraWhileRecording = false) }
    }

    fun toggleTorch() {
        _uiState.update { it.copy(isTorchOn = !it.isTorchOn) }
    }

    /** Volume-key zoom: moves the zoom ratio the presets set by [delta], never below 1x. */
    fun adjustZoom(delta: Float) {
        _uiState.update { it.copy(zoomRatio = (it.zoomRatio + delta).coerceAtLeast(1f)) }
    }

    fun setZoomPreset(ratio: Float) {
        _uiState.update { it.copy(zoomRatio = ratio) }
    }

    /** Moving the focus slider switches to manual focus at [ratio] (0 = near, 1 = infinity). */
    fun setManualFocusRatio(ratio: Float) {
        _uiState.update { it.copy(focusMode = FocusMode.MANUAL, manualFocusRatio = ratio.coerceIn(0f, 1f)) }
    }

    fun toggleProToolsExpanded() {
        _uiState.update { it.copy(isProToolsExpanded = !it.isProToolsExpanded) }
    }

    fun collapseProTools() {
        _uiState.update { it.copy(isProToolsExpanded = false) }
    }

    fun cycleAspectRatio() {
        _uiState.update { it.copy(aspectRatio = it.aspectRatio.next()) }
    }

    fun cycleGridMode() {
        _uiState.update { it.copy(gridMode = it.gridMode.next()) }
    }

    fun cycleTimerOption() {
        _uiState.update { it.copy(timerOption = it.timerOption.next()) }
    }

    /** The level needs the compass's high-frequency profile, which also tracks tilt. */
    fun toggleCameraLevel() {
        _uiState.update { it.copy(isCameraLevelEnabled = !it.isCameraLevelEnabled) }
        compassManager.setHighFrequencyMode(_uiState.value.isCameraLevelEnabled)
    }

    fun setCustomOverlayText(text: String) {
        _uiState.update { it.copy(customOverlayText = text.trim()) }
    }

    /** The gallery button: opens the gallery screen, or closes it back to the viewfinder. */
    fun openQuickGallery(open: Boolean = true) {
        navigateTo(if (open) AppScreen.GALLERY else AppScreen.VIEWFINDER)
    }

    fun setVideoOverlayBound(bound: Boolean) {
        isVideoOverlayBound = bound
    }

    fun createVideoStampRenderer() = VideoStampOverlayRenderer(watermarkEngine)

    /** What the video stamp draws on the next frame. */
    fun currentVideoStampState(): VideoStampState = _uiState.value.let {
        VideoStampState(it.telemetry, it.customLabel, it.customLogoBitmap, it.customOverlayText, it.stampLanguage)
    }

    // ── gallery ──
    /** Opens or closes the full-screen viewer; [index] is the item it shows. */
    fun setGalleryDetailOpen(open: Boolean, index: Int = _uiState.value.selectedGalleryIndex) {
        _uiState.update { it.copy(isGalleryDetailOpen = open, selectedGalleryIndex = index) }
    }

    fun openPhotoEditor(entity: InspectionEntity) {
        _uiState.update { it.copy(editingEntity = entity, currentScreen = AppScreen.PHOTO_EDITOR) }
    }

    fun shareMediaEntity(context: Context, entity: InspectionEntity) = shareMedia(context, listOf(entity))

    fun shareMultipleMediaEntities(context: Context, entities: List<InspectionEntity>) = shareMedia(context, entities)

    fun copyCoordinates(context: Context, entity: InspectionEntity) = copyCoordinatesOf(context, listOf(entity))

    fun copyMultipleCoordinates(context: Context, entities: List<InspectionEntity>) = copyCoordinatesOf(context, entities)

    /** Deletes the row; the grid follows through the DAO's flow. */
    fun deleteInspection(id: Long) {
        viewModelScope.launch { database.inspectionDao().deleteById(id) }
    }

    fun deleteInspections(ids: Set<Long>) {
        viewModelScope.launch { database.inspectionDao().deleteByIds(ids.toList()) }
    }

    /** Saves the field note (the row's customText). */
    fun updateInspectionNote(id: Long, note: String) {
        viewModelScope.launch { database.inspectionDao().updateCustomText(id, note) }
    }

    // ── audit report ──
    internal fun loadWatermarkedBitmap(file: File): Bitmap? = decodeHistoricalBitmap(file)

    /** Opens the audit report for [entity]; a photo's analysis then runs and is stored on its row. */
    fun openHistoricalInspection(entity: InspectionEntity) {
        viewModelScope.launch {
            loadHistoricalInspection(entity)
            if (entity.mediaType != "VIDEO") runInspectionAudit()
        }
    }

    fun saveAuditPhoto() {
        viewModelScope.launch { saveAuditPhotoToGallery() }
    }

    fun copyAuditReport(context: Context) = copyAuditReportText(context)

    // ── photo editor ──
    /** Renders the edit into a new photo and database row; the returned job ends with the save. */
    fun saveEditedPhoto(
        entity: InspectionEntity,
        rotationDegrees: Int,
        flipHorizontal: Boolean,
        filter: com.example.data.model.PhotoFilterPreset,
        overlayText: String,
        overlayTextColor: Int,
        overlayTextPositionIndex: Int,
        overlayTextScale: Float
    ): Job = viewModelScope.launch {
        SaveEditedPhotoJob(
            entity, this@InspectionViewModel, rotationDegrees, flipHorizontal, filter,
            overlayText, overlayTextColor, overlayTextPositionIndex, overlayTextScale
        ).run()
    }

    // ── settings and branding ──
    fun uploadCompanyLogo(uri: android.net.Uri): Job =
        viewModelScope.launch { storeCompanyLogo(uri) }

    fun removeCompanyLogo(): Job = viewModelScope.launch {
        deleteSavedBranding(withLabel = false)
        markCompanyLogoRemoved()
    }

    fun resetBrandingToDefault(): Job = viewModelScope.launch {
        deleteSavedBranding(withLabel = true)
        markBrandingReset()
    }

    fun shareAppPlayStoreLink(context: Context) {
        context.startActivity(appShareIntent())
    }

    // ── paywall and licence ──
    fun openPaywall() {
        _uiState.update { it.copy(showPaywallSheet = true, paywallErrorMessage = null) }
    }

    fun dismissPaywall() {
        _uiState.update { it.copy(showPaywallSheet = false, paywallErrorMessage = null) }
    }

    fun clearPaywallError() {
        _uiState.update { it.copy(paywallErrorMessage = null) }
    }

    /**
     * Verifies a purchase by the email or mobile number used to pay; on success Pro is unlocked,
     * the sheet closes and [onSuccess] runs, otherwise the sheet shows the manager's message.
     */
    fun verifyAndUnlockPro(code: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isVerifyingUnlock = true, paywallErrorMessage = null) }
            val error = when (val result = verifyAndUnlockProResult(code)) {
                is UnlockVerificationResult.Success -> {
                    _uiState.update {
                        it.copy(
                            isVerifyingUnlock = false,
                            isProUnlocked = true,
                            unlockedAccount = result.matchedEmail,
                            showPaywallSheet = false
                        )
                    }
                    onSuccess()
                    return@launch
                }
                is UnlockVerificationResult.NotFound -> result.message
                is UnlockVerificationResult.AlreadyLinkedToAnotherDevice -> result.message
                is UnlockVerificationResult.InvalidInput -> result.message
                is UnlockVerificationResult.Error -> result.message
            }
            _uiState.update { it.copy(isVerifyingUnlock = false, paywallErrorMessage = error) }
        }
    }

    /**
     * After login: Pro holds when this device unlocked it for the account, else a purchase
     * recorded under the account's email unlocks it; otherwise the account is not Pro.
     */
    fun syncProStatusAfterLogin(uid: String, email: String) {
        viewModelScope.launch {
            val cleanEmail = email.trim().lowercase(Locale.US)
            val account = when {
                LocallyUnlockedForUserTask(this@InspectionViewModel, uid, email).run() ->
                    autoUnlockManager.getUnlockedAccount()
                cleanEmail.isNotEmpty() ->
                    (AutoResultTask(this@InspectionViewModel, cleanEmail).run() as? UnlockVerificationResult.Success)?.matchedEmail
                else -> null
            }
            _uiState.update { it.copy(isProUnlocked = account != null, unlockedAccount = account.orEmpty()) }
        }
    }

    /**
     * The capture code's trial gate: true when a photo (or video) may be taken; false once the
     * free trial is used up (never for Pro), opening the paywall.
     */
    fun trialAllows(isVideo: Boolean): Boolean {
        val isPro = _uiState.value.isProUnlocked
        val allowed = if (isVideo) trialManager.canRecordVideo(isPro) else trialManager.canCapturePhoto(isPro)
        if (!allowed) openPaywall()
        return allowed
    }

    /** Counts a saved photo (or video) against the free trial; a Pro user's are not counted. */
    fun countTrialUse(isVideo: Boolean) {
        if (_uiState.value.isProUnlocked) return
        if (isVideo) {
            val used = trialManager.incrementVideoUsed()
            _uiState.update { it.copy(freeVideosUsed = used) }
        } else {
            val used = trialManager.incrementPhotoUsed()
            _uiState.update { it.copy(freePhotosUsed = used) }
        }
    }

    override fun onCleared() {
        pauseSensors()
        super.onCleared()
    }

    companion object {
        const val SETTINGS_PREFS = "indigps_settings"
        const val LOGO_FILE_NAME = "company_logo.png"
        const val KEY_RECORD_AUDIO = "record_audio"
        const val KEY_SHUTTER_SOUND = "shutter_sound"
        const val KEY_APP_LANGUAGE = "app_language"
        const val KEY_STAMP_LANGUAGE = "stamp_language"
        const val KEY_THEME_MODE = "theme_mode"
        const val KEY_PHOTO_QUALITY = "photo_quality"
        const val KEY_VIDEO_QUALITY = "video_quality"
        const val KEY_VOLUME_ACTION = "volume_action"
        const val KEY_SCREEN_TAP = "screen_tap"
        const val KEY_ROTATION = "camera_rotation"
        const val KEY_LABEL = "stamp_label"
    }
}
