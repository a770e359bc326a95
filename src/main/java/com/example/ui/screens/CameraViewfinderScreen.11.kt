package com.example.ui.screens

import android.media.CamcorderProfile
import android.os.Build
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraInfo
import androidx.camera.view.PreviewView
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.Observer
import com.example.ui.theme.CyberCyan
import com.example.ui.viewmodel.InspectionViewModel
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

// This file holds one part of the camera viewfinder screen: the add-text dialog buttons,
// the preview-streaming wait, and the video profile support check.
private val videoProfileSupportCache = ConcurrentHashMap<String, Boolean>()

@Composable
private fun DismissAddTextDialogButton(showAddTextDialogState: MutableState<Boolean>) {
    var showAddTextDialog by showAddTextDialogState

    TextButton(
        onClick = { showAddTextDialog = false }
    ) {
        Text("DISMISS")
    }
}

@Composable
private fun ConfirmOverlayTextButton(
    viewModel: InspectionViewModel,
    draftTextState: MutableState<String>,
    showAddTextDialogState: MutableState<Boolean>
) {
    val draftText by draftTextState
    var showAddTextDialog by showAddTextDialogState

    Button(
        onClick = {
            viewModel.setCustomOverlayText(draftText)
            showAddTextDialog = false
        },
        colors = ButtonDefaults.buttonColors(containerColor = CyberCyan)
    ) {
        Text("APPLY")
    }
}

/**
 * Suspends until the [PreviewView] reports [PreviewView.StreamState.STREAMING] or [timeoutMs]
 * elapses, then waits a further 45 ms.
 */
private suspend fun awaitPreviewStreaming(
    previewView: PreviewView,
    timeoutMs: Long = 380L
) {
    // A timeout yields null rather than throwing, so the caller continues either way.
    withTimeoutOrNull(timeoutMs) {
        suspendCancellableCoroutine<Unit> { continuation ->
            // Only a stream that was not yet running when the wait started resumes the caller
            var waitingForStream =
                previewView.previewStreamState.value != PreviewView.StreamState.STREAMING
            val observer = object : Observer<PreviewView.StreamState> {
                override fun onChanged(value: PreviewView.StreamState) {
                    if (value == PreviewView.StreamState.STREAMING && waitingForStream) {
                        waitingForStream = false
                        // Removing before resuming keeps later state changes from resuming the
                        // continuation twice.
                        previewView.previewStreamState.removeObserver(this)
                        continuation.resume(Unit)
                    }
                }
            }
            // observeForever has no lifecycle owner, so the observer is removed both on resume and
            // when the timeout cancels the wait.
            previewView.previewStreamState.observeForever(observer)
            continuation.invokeOnCancellation {
                previewView.previewStreamState.removeObserver(observer)
            }
        }
    }
    // This pause runs after both a stream start and a timeout.
    delay(45L)
}

internal fun hasSupportedVideoProfiles(cameraInfo: CameraInfo): Boolean {
    return try {
        val cameraId = Camera2CameraInfo.from(cameraInfo).cameraId

        // Return immediately from cache
        val cached = videoProfileSupportCache[cameraId]
        // Each camera id is queried once per process; later calls reuse the stored answer.
        if (cached != null) return cached

        // One quality with a profile is enough; the order only decides how soon any() stops.
        val supportedQualities = listOf(
            CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_HIGH,
            CamcorderProfile.QUALITY_LOW
        )

        val result = if (Build.VERSION.SDK_INT >= 31) {
            supportedQualities.any { quality ->
                val all = CamcorderProfile.getAll(cameraId, quality)
                all != null && all.videoProfiles.isNotEmpty()
            }
        } else {
            // Pre-31 profile lookup needs a numeric id; a non-numeric one is reported as supported
            // and is not cached.
            val cId = cameraId.toIntOrNull() ?: return true
            supportedQualities.any { quality ->
                CamcorderProfile.hasProfile(cId, quality)
            }
        }
        videoProfileSupportCache[cameraId] = result
        result
    } catch (e: Exception) {
        // Any failure counts as supported and is not cached, so the next call queries again.
        true
    }
}
