/*
 * Runs on the overlay thread's handler. It closes the effect and ignores any exception, then
 * releases the renderer, and finally quits the very thread it runs on, so quitting is always the
 * last step.
 */
package com.example.ui.screens

import android.os.HandlerThread
import androidx.camera.effects.OverlayEffect
import com.example.data.watermark.VideoStampOverlayRenderer

internal class OverlayReleaseRunnable(
  private val effectToClose: OverlayEffect?,
  private val renderer: VideoStampOverlayRenderer?,
  private val thread: HandlerThread?,
) : Runnable {
  override fun run() {
    try {
      effectToClose?.close()
    } catch (_: Exception) {}
    renderer?.release()
    thread?.quitSafely()
  }
}
