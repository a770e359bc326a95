/*
 * Saves a finished video capture as an inspection row, then finishes its thumbnail and follow-up
 * work. It first waits for an optional precomputed thumbnail, then inserts a "VIDEO" entity built
 * from the capture's telemetry and text. If asked, it lowers the pending-save counter in the UI
 * state. It launches the follow-up job for the saved row on the IO dispatcher without waiting for
 * it. When no thumbnail came in, it grabs the first frame, watermarks it if needed, saves it and
 * writes its path onto the inserted row.
 */
package com.example.ui.viewmodel

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.example.data.db.InspectionEntity
import com.example.data.model.SensorTelemetry
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * decrementPending says whether this save counts against the UI's pending-save counter;
 * precomputedThumbJob may be null when no thumbnail was started.
 */
class SaveVideoRecordToDbTask(
    private val localVideoFile: File,
    private val precomputedThumbJob: Deferred<String>?,
    private val withVoice: Boolean,
    private val durationSeconds: Int,
    private val customText: String,
    private val telemetry: SensorTelemetry,
    private val viewModel: InspectionViewModel,
    private val decrementPending: Boolean,
    private val displayName: String,
) {

    suspend fun run() {
        val localUri = Uri.fromFile(localVideoFile)
        var instantThumbPath = ""
        try {
            // A null job, a null result or a failed await all leave the path empty, which later
            // triggers the first-frame fallback.
            instantThumbPath = precomputedThumbJob?.await() ?: ""
        } catch (_: Exception) {
            // silent fallback
        }

        val voiceTag = if (withVoice) "With Voice" else "Silent"
        // The same thumbnail path fills both image fields. A blank customText yields a generated
        // description, e.g. 12 seconds, with voice, facing NE gives "Recorded 12s field video
        // (With Voice) at NE".
        val entity = InspectionEntity(
            0L,
            "VIDEO",
            instantThumbPath,
            instantThumbPath,
            localUri.toString(),
            durationSeconds,
            customText,
            telemetry.timestampMillis,
            telemetry.latitude,
            telemetry.longitude,
            telemetry.altitudeMeters,
            telemetry.accuracyMeters,
            telemetry.bearingDegrees,
            telemetry.cardinalDirection,
            telemetry.fullAddress,
            "Field Video ($voiceTag)",
            if (customText.isBlank()) "Recorded ${durationSeconds}s field video ($voiceTag) at ${telemetry.cardinalDirection}" else customText,
            "Video Capture, $voiceTag",
            "Saved to Phone Gallery (Movies/GPSMapCamera)",
            "Verified"
        )

        val dao = viewModel.database.inspectionDao()
        // The returned row id is needed by both the follow-up job and the later thumbnail update,
        // so the insert must come first.
        val insertedId = dao.insertInspection(entity)

        if (decrementPending) {
            viewModel._uiState.update { 
                // The count is clamped at zero, and the optimistic thumbnail clears only when it
                // reaches zero; e.g. 1 becomes 0 and clears it, 3 becomes 2 and keeps it.
                val count = (it.pendingSavesCount - 1).coerceAtLeast(0)
                it.copy(
                    pendingSavesCount = count,
                    optimisticGalleryThumb = if (count == 0) null else it.optimisticGalleryThumb
                )
            }
        }

        // Continue the follow-up work for the saved video on the IO dispatcher
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            // The follow-up job is not awaited, so it can run alongside the thumbnail extraction
            // below.
            SaveVideoRecordJob(viewModel, localVideoFile, displayName, insertedId).run()
        }

        // Without a precomputed thumbnail, extract a scaled first frame and store it as the thumbnail
        if (instantThumbPath.isBlank()) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(localVideoFile.absolutePath)
                // The scaled-frame call needs API 27, fits the frame within 480x480 and takes the
                // nearest sync frame. Older devices get a full-size frame.
                val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    retriever.getScaledFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 480)
                } else {
                    retriever.getFrameAtTime(0L)
                }

                if (frame != null) {
                    // With the video overlay bound the raw frame is kept, and a null watermark
                    // result also falls back to it.
                    val watermarked = if (viewModel.isVideoOverlayBound) {
                        frame
                    } else {
                        viewModel.watermarkEngine.renderWatermarkedPhoto(
                            sourceBitmap = frame,
                            telemetry = telemetry,
                            aiResult = null,
                            customLabel = viewModel._uiState.value.customLabel,
                            customLogoBitmap = viewModel._uiState.value.customLogoBitmap,
                            userCustomText = customText,
                            stampLanguage = viewModel._uiState.value.stampLanguage
                        ) ?: frame
                    }
                    val thumbFilename = "vid_thumb_${System.currentTimeMillis()}.jpg"
                    val thumbFile = viewModel.watermarkEngine.saveBitmapToInternalStorage(watermarked, thumbFilename, jpegQuality = 78)
                    if (!watermarked.isRecycled) watermarked.recycle()
                    dao.updateThumbnailPath(insertedId, thumbFile.absolutePath)
                }
            } catch (thumbEx: Exception) {
                // A failure is only logged, and the row keeps its empty thumbnail path.
                Log.w(viewModel.tag, "Async video thumbnail extraction skipped: ${thumbEx.message}")
            } finally {
                // The retriever is released on every path, including after an exception.
                retriever.release()
            }
        }
    }
}
