/*
 * Sets up tap handling for a gallery viewer. A double tap on a non-video item switches between
 * normal size and 2.5x zoom centred on the tapped point, and a single tap toggles showChrome. The
 * handlers read and write the caller's Compose state holders directly.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal suspend fun PointerInputScope.detectGalleryTapGestures(
    isPlaying: Boolean,
    showExifSheet: MutableState<Boolean>,
    isVideo: Boolean,
    haptic: HapticFeedback,
    zoomScale: MutableFloatState,
    panOffset: MutableState<Offset>,
    containerSize: MutableState<IntSize>,
    showChrome: MutableState<Boolean>
) {
    // While playing or while the EXIF sheet is shown, no detector is installed and the function
    // returns at once, so no taps are handled.
    if (!isPlaying && !showExifSheet.value) {
        detectTapGestures(
            onDoubleTap = { tapOffset ->
                if (!isVideo) {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // Any scale above the 1.15 threshold counts as zoomed in, so a double tap
                    // resets both scale and pan.
                    if (zoomScale.floatValue > 1.15f) {
                        zoomScale.floatValue = 1f
                        panOffset.value = Offset.Zero
                    } else {
                        val targetScale = 2.5f
                        zoomScale.floatValue = targetScale
                        val cx = containerSize.value.width / 2f
                        val cy = containerSize.value.height / 2f
                        // Pans by the tap's distance from the centre times the scale minus one, so
                        // the tapped point stays put: with width 1000 and tap x 300, (500 - 300) *
                        // 1.5 = 300.
                        val focusOffsetX = (cx - tapOffset.x) * (targetScale - 1f)
                        val focusOffsetY = (cy - tapOffset.y) * (targetScale - 1f)
                        // This is half of the scaled image's overflow. Clamping the pan to plus or
                        // minus this keeps the image's edges from moving inside the container.
                        val maxX = (containerSize.value.width * (targetScale - 1f)) / 2f
                        val maxY = (containerSize.value.height * (targetScale - 1f)) / 2f
                        panOffset.value = Offset(
                            focusOffsetX.coerceIn(-maxX, maxX),
                            focusOffsetY.coerceIn(-maxY, maxY)
                        )
                    }
                }
            },
            onTap = {
                showChrome.value = !showChrome.value
            }
        )
    }
}
