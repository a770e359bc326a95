/*
 * Suspending wrapper that reports whether the given camera has supported video profiles,
 * delegating to hasSupportedVideoProfiles.
 */
package com.example.ui.screens

import androidx.camera.core.CameraInfo
import kotlinx.coroutines.CoroutineScope

private class SupportsVideoProfiles(private val cameraInfo: CameraInfo) {
  suspend operator fun invoke(scope: CoroutineScope): Boolean =
    hasSupportedVideoProfiles(cameraInfo)
}
