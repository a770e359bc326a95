/*
 * Both capture paths share _uiState and activeRecording, and both read one snapshot of the
 * settings taken when the capture starts. A photo bridges CameraX's callback into a suspend call
 * through takeJpeg, then decodes, stamps, compresses and stores the image, and inserts a row. Its
 * pending-save counter goes up before the work and back down in a finally block. A video starts a
 * persistent recording whose event listener drives the recording flags. The Finalize event goes to
 * onRecordingFinalized, which decides whether the file counts as saved and launches the database
 * task.
 */
package com.example.ui.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.graphics.Bitmap
import android.media.MediaActionSound
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.video.ExperimentalPersistentRecording
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import com.example.data.db.InspectionEntity
import com.example.data.model.AppLocalization
import com.example.data.model.CaptureMode
import com.example.data.telemetry.MapTileFetcher
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The capture bodies of [InspectionViewModel]: a photo is taken, stamped with the live telemetry,
 * label, logo, note and stamp language, kept as a JPEG in app storage, exported to the phone
 * gallery and saved as an inspection row; a video is recorded through the bound Recorder (the stamp
 * is drawn into its frames by the overlay effect) and saved by [SaveVideoRecordToDbTask]. Both
 * check and count the free trial.
 */
internal suspend fun InspectionViewModel.executeCaptureOrRecord(
    imageCapture: ImageCapture?,
    videoCapture: VideoCapture<Recorder>?,
    hasAudioPermission: Boolean,
    previewSnapshotProvider: () -> Bitmap?,
    fullPreviewBitmapProvider: () -> Bitmap?
) {
    // The mode is read when the shutter is pressed; returning showToast's Unit result ends the
    // call when the matching use case is null.
    if (_uiState.value.captureMode == CaptureMode.VIDEO) {
        if (videoCapture == null) return showToast("Camera is not ready")
        startRecording(videoCapture, hasAudioPermission, fullPreviewBitmapProvider)
    } else {
        if (imageCapture == null) return showToast("Camera is not ready")
        capturePhoto(imageCapture, previewSnapshotProvider)
    }
}

/**
 * The settings snapshot is taken once, so changes made while this photo is processed do not affect
 * it.
 */
private suspend fun InspectionViewModel.capturePhoto(imageCapture: ImageCapture, previewSnapshotProvider: () -> Bitmap?) {
    val state = _uiState.value
    // The trial is checked before the sound plays and the counters change, so a refused capture
    // leaves no pending save behind.
    if (!trialAllows(isVideo = false)) return
    if (state.isShutterSoundEnabled) MediaActionSound().play(MediaActionSound.SHUTTER_CLICK)
    // This increment is always matched by the decrement in the finally block, whether the capture
    // succeeds or fails. If the preview snapshot is null, the earlier thumbnail stays.
    _uiState.update {
        it.copy(
            isCapturing = true,
            shutterFlashCount = it.shutterFlashCount + 1,
            pendingSavesCount = it.pendingSavesCount + 1,
            optimisticGalleryThumb = previewSnapshotProvider() ?: it.optimisticGalleryThumb
        )
    }
    try {
        val (jpeg, rotation) = takeJpeg(imageCapture)
        // isCapturing is cleared as soon as the sensor frame arrives, so the shutter UI is
        // released while decoding and saving go on.
        _uiState.update { it.copy(isCapturing = false) }
        // The timestamp is the moment the frame arrived, not the time stored in the snapshot.
        val telemetry = state.telemetry.copy(timestampMillis = System.currentTimeMillis())
        // error() throws an IllegalStateException, which the catch below turns into a "Capture
        // failed" toast.
        val prepared = watermarkEngine.decodeAndPrepareBitmap(
            jpeg, rotation, state.aspectRatio, state.isMirrorEnabled, state.photoQuality
        ) ?: error("the camera frame could not be decoded")
        if (telemetry.hasCoordinates) MapTileFetcher.getFastThumbnailForCapture(telemetry.latitude, telemetry.longitude)
        val stamped = watermarkEngine.renderWatermarkedPhoto(
            prepared, telemetry, null, state.customLabel, state.customLogoBitmap,
            state.customOverlayText, state.stampLanguage, drawInPlaceIfMutable = true
        ) ?: error("the stamp could not be drawn")
        // The thumbnail is 144 pixels wide with its height kept in proportion using integer math:
        // a 3000x4000 photo gives 144*4000/3000 = 192.
        _uiState.update { it.copy(optimisticGalleryThumb = Bitmap.createScaledBitmap(stamped, 144, 144 * stamped.height / stamped.width, true)) }
        val bytes = watermarkEngine.compressToJpegBytes(stamped, state.photoQuality.jpegQuality)
        // The full-size bitmap is freed once its bytes are compressed; only the separate scaled
        // thumbnail remains.
        stamped.recycle()
        val title = "IMG_${telemetry.timestampMillis}"
        val file = watermarkEngine.saveJpegBytesToInternalStorage(bytes, "$title.jpg")
        // A null gallery URI still produces a row, with an empty galleryUri and the "Saved in app"
        // note.
        val galleryUri = watermarkEngine.exportJpegBytesToGallery(bytes, title)
        val note = state.customOverlayText.ifBlank { AppLocalization.resolveDefaultWatermarkNote(state.customLabel, state.stampLanguage) }
        database.inspectionDao().insertInspection(
            InspectionEntity(
                imagePath = file.absolutePath,
                watermarkedPath = file.absolutePath,
                galleryUri = galleryUri?.toString().orEmpty(),
                customText = state.customOverlayText,
                timestamp = telemetry.timestampMillis,
                latitude = telemetry.latitude,
                longitude = telemetry.longitude,
                altitudeMeters = telemetry.altitudeMeters,
                accuracyMeters = telemetry.accuracyMeters,
                bearingDegrees = telemetry.bearingDegrees,
                cardinalDirection = telemetry.cardinalDirection,
                address = telemetry.fullAddress,
                siteCategory = "Field Photo",
                sceneDescription = note,
                detectedItemsRaw = "Photo Capture",
                safetyNotes = if (galleryUri != null) "Saved to Phone Gallery (Pictures/GPSMapCamera)" else "Saved in app",
                verificationStatus = "Verified"
            )
        )
        // The trial use is counted only after the row is inserted; any earlier failure jumps to
        // the catch without counting.
        countTrialUse(isVideo = false)
    } catch (e: Exception) {
        showToast("Capture failed: ${e.message}")
    } finally {
        _uiState.update {
            // The count never drops below zero. With two overlapping captures, the first to finish
            // leaves 1 and keeps the thumbnail; the last one clears it.
            val count = (it.pendingSavesCount - 1).coerceAtLeast(0)
            it.copy(isCapturing = false, pendingSavesCount = count, optimisticGalleryThumb = if (count == 0) null else it.optimisticGalleryThumb)
        }
    }
}

/** Takes one picture and returns its JPEG bytes with the rotation that makes it upright. */
private suspend fun InspectionViewModel.takeJpeg(imageCapture: ImageCapture): Pair<ByteArray, Int> =
    suspendCancellableCoroutine { cont ->
        imageCapture.takePicture(captureExecutor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // use closes the ImageProxy after its bytes are copied, which releases the camera
                // buffer for the next capture.
                val result = image.use { img ->
                    val buffer = img.planes[0].buffer
                    // For a JPEG capture the first plane holds the whole encoded image, and
                    // remaining() sizes the array to the unread bytes.
                    ByteArray(buffer.remaining()).also { buffer.get(it) } to img.imageInfo.rotationDegrees
                }
                // Resuming here, on the capture executor, completes the suspended takeJpeg call
                // with the bytes and the rotation.
                cont.resume(result)
            }

            override fun onError(exception: ImageCaptureException) {
                cont.resumeWithException(exception)
            }
        })
    }

/**
 * Audio is enabled only when the caller passes hasAudioPermission, which is why the permission
 * lint check is suppressed.
 */
@SuppressLint("MissingPermission")
@OptIn(ExperimentalPersistentRecording::class)
private fun InspectionViewModel.startRecording(
    videoCapture: VideoCapture<Recorder>,
    hasAudioPermission: Boolean,
    fullPreviewBitmapProvider: () -> Bitmap?
) {
    val state = _uiState.value
    // Only one recording may be active at a time; a second call while one runs does nothing.
    if (activeRecording != null) return
    if (!trialAllows(isVideo = true)) return
    val app = getApplication<Application>()
    val dir = File(app.filesDir, "videos").apply { mkdirs() }
    val displayName = "VID_${System.currentTimeMillis()}.mp4"
    val file = File(dir, displayName)
    // Voice is recorded only when the setting is on and the permission is granted.
    val withVoice = state.recordAudioEnabled && hasAudioPermission
    // The preview frame, stamped, is the row's thumbnail when the stamp is not burnt into the video.
    val thumbJob = fullPreviewBitmapProvider()?.let { frame ->
        viewModelScope.async(Dispatchers.Default) {
            // The thumbnail is stamped on a background dispatcher while recording goes on. If
            // stamping returns null, the raw frame is used instead.
            val stamped = watermarkEngine.renderWatermarkedPhoto(
                frame, state.telemetry, null, state.customLabel, state.customLogoBitmap,
                state.customOverlayText, state.stampLanguage
            ) ?: frame
            watermarkEngine.saveBitmapToInternalStorage(stamped, "vid_thumb_${System.currentTimeMillis()}.jpg", 78).absolutePath
        }
    }
    // A persistent recording keeps going if the camera use cases are unbound and bound again
    // during capture.
    var pending = videoCapture.output.prepareRecording(app, FileOutputOptions.Builder(file).build()).asPersistentRecording()
    if (withVoice) pending = pending.withAudioEnabled()
    // Events are delivered on the main executor, and the handle is kept in activeRecording so
    // other calls can pause or stop it.
    activeRecording = pending.start(ContextCompat.getMainExecutor(app)) { event ->
        when (event) {
            is VideoRecordEvent.Start -> _uiState.update {
                // The segment count starts at 1 and each Resume adds one, so two pause-and-resume
                // cycles give 3.
                it.copy(isRecordingVideo = true, isRecordingPaused = false, recordingDurationSeconds = 0, recordingSegmentCount = 1)
            }
            is VideoRecordEvent.Pause -> _uiState.update { it.copy(isRecordingPaused = true) }
            is VideoRecordEvent.Resume -> _uiState.update {
                it.copy(isRecordingPaused = false, recordingSegmentCount = it.recordingSegmentCount + 1)
            }
            is VideoRecordEvent.Finalize -> onRecordingFinalized(event, file, thumbJob, withVoice, state, displayName)
            else -> _uiState.update {
                // Other events, such as status updates, refresh the duration. Integer division
                // truncates, so 2.9 seconds shows as 2.
                it.copy(recordingDurationSeconds = (event.recordingStats.recordedDurationNanos / 1_000_000_000L).toInt())
            }
        }
    }
}

private fun InspectionViewModel.onRecordingFinalized(
    event: VideoRecordEvent.Finalize,
    file: File,
    thumbJob: kotlinx.coroutines.Deferred<String>?,
    withVoice: Boolean,
    startState: UiState,
    displayName: String
) {
    // The handle is cleared first, so a new recording can start even when this one failed.
    activeRecording = null
    val seconds = (event.recordingStats.recordedDurationNanos / 1_000_000_000L).toInt()
    // A finalize with no error, or with ERROR_SOURCE_INACTIVE, counts as saved, but only if the
    // file is non-empty.
    val saved = (!event.hasError() || event.error == VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE) &&
        file.length() > 0
    // The pending count grows only for a saved video; isFinalizingVideo is cleared again in the
    // finally block below.
    _uiState.update {
        it.copy(
            isRecordingVideo = false,
            isRecordingPaused = false,
            isFinalizingVideo = saved,
            pendingSavesCount = it.pendingSavesCount + if (saved) 1 else 0
        )
    }
    if (!saved) {
        // A failed recording removes its partial file and stops the thumbnail job before the toast
        // is shown.
        file.delete()
        thumbJob?.cancel()
        return showToast("Video recording failed (error ${event.error})")
    }
    // The start time is worked back from the file's modification time: a file modified at
    // 1,000,000 ms after 12 seconds of recording gives 988,000 ms.
    val telemetry = startState.telemetry.copy(timestampMillis = file.lastModified() - seconds * 1000L)
    viewModelScope.launch {
        try {
            // countTrialUse runs only if run() returns normally; the finally block clears the
            // finalizing flag either way.
            SaveVideoRecordToDbTask(
                file, thumbJob, withVoice, seconds, startState.customOverlayText, telemetry,
                this@onRecordingFinalized, true, displayName
            ).run()
            countTrialUse(isVideo = true)
        } finally {
            _uiState.update { it.copy(isFinalizingVideo = false) }
        }
    }
}

/** The next value of a cycling setting, wrapping to the first. */
internal inline fun <reified E : Enum<E>> E.next(): E = enumValues<E>().let { it[(ordinal + 1) % it.size] }
