/*
 * Tears down the camera overlay when the owning Compose effect leaves composition. dispose first
 * clears the active effect state and tells the view model the overlay is unbound. It then closes
 * the effect, releases the renderer and quits the thread, posting that work to the overlay handler
 * or running it inline when no handler exists.
 */
package com.example.ui.screens

import android.os.Handler
import android.os.HandlerThread
import androidx.camera.effects.OverlayEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.data.watermark.VideoStampOverlayRenderer
import com.example.ui.viewmodel.InspectionViewModel

internal class OverlayDisposeEffect(
  private val viewModel: InspectionViewModel,
  private val activeOverlayEffect: MutableState<OverlayEffect?>,
  private val overlayHandler: MutableState<Handler?>,
  private val videoOverlayRenderer: MutableState<VideoStampOverlayRenderer?>,
  private val overlayThread: MutableState<HandlerThread?>,
) : DisposableEffectResult {
  override fun dispose() {
    val effectToClose = activeOverlayEffect.value
    // Clearing the state before release means later readers see null rather than an effect that is
    // being closed.
    activeOverlayEffect.value = null
    viewModel.setVideoOverlayBound(false)
    val handler = overlayHandler.value
    val renderer = videoOverlayRenderer.value
    val thread = overlayThread.value
    // Release on the overlay thread when it is still available, otherwise release directly.
    if (handler != null) {
      handler.post(OverlayReleaseRunnable(effectToClose, renderer, thread))
    } else {
      try {
        // Close failures are swallowed so the renderer and thread are still released.
        effectToClose?.close()
      } catch (_: Exception) {}
      renderer?.release()
      thread?.quitSafely()
    }
  }
}
