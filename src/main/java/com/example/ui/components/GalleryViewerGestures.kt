/*
 * Turns raw pointer events on a gallery viewer into pinch-zoom, panning of a zoomed image, and a
 * vertical drag that dismisses the viewer or opens the EXIF sheet. Each gesture runs a loop over
 * pointer events with its own local flags. Zoom and pan write straight into the shared scale and
 * offset state. The vertical drag offset is driven through coroutines launched on the given scope,
 * and the result is chosen once all fingers lift.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.handleViewerGestures(
    isPlaying: Boolean,
    showExifSheet: MutableState<Boolean>,
    isVideo: Boolean,
    scope: CoroutineScope,
    verticalDragOffset: Animatable<Float, AnimationVector1D>,
    dismissThresholdPx: Float,
    haptic: HapticFeedback,
    onDismiss: () -> Unit,
    exifRevealThresholdPx: Float,
    zoomScale: MutableFloatState,
    containerSize: MutableState<IntSize>,
    panOffset: MutableState<Offset>
) {
    // Both flags are read once, when the handler starts; while either is set, no gesture is
    // handled.
    if (isPlaying || showExifSheet.value) return
    awaitEachGesture {
        // The first down is taken even if another handler already consumed it.
        awaitFirstDown(requireUnconsumed = false)
        var verticalGestureLocked = false
        var horizontalAccum = 0f
        var verticalAccum = 0f
        var pinchOrPanActive = false

        while (true) {
            val event = awaitPointerEvent()
            val pointers = event.changes.count { it.pressed }

            // Handle pinch (2 fingers) — images only
            if (pointers >= 2 && !isVideo) {
                pinchOrPanActive = true
                val zoom = event.calculateZoom()
                val pan  = event.calculatePan()
                // The scale is clamped to 1–4, so 3.5 times a zoom factor of 1.5 gives 4, not
                // 5.25.
                val newScale = (zoomScale.floatValue * zoom).coerceIn(1f, 4f)
                zoomScale.floatValue = newScale
                if (newScale > 1.02f) {
                    // The pan limit is half the extra size, so a width of 1000 at scale 2 allows
                    // ±500 px.
                    val maxOffX = (containerSize.value.width  * (newScale - 1f)) / 2f
                    val maxOffY = (containerSize.value.height * (newScale - 1f)) / 2f
                    panOffset.value = Offset(
                        (panOffset.value.x + pan.x).coerceIn(-maxOffX, maxOffX),
                        (panOffset.value.y + pan.y).coerceIn(-maxOffY, maxOffY)
                    )
                } else {
                    panOffset.value = Offset.Zero
                }
                // Consuming moved changes keeps other pointer handlers from also acting on this
                // movement.
                event.changes.forEach { if (it.positionChanged()) it.consume() }
                continue
            }

            if (pointers == 1) {
                val pan = event.calculatePan()

                // If zoomed in, single-finger pan moves the image
                if (zoomScale.floatValue > 1.05f) {
                    pinchOrPanActive = true
                    val maxOffX = (containerSize.value.width  * (zoomScale.floatValue - 1f)) / 2f
                    val maxOffY = (containerSize.value.height * (zoomScale.floatValue - 1f)) / 2f
                    panOffset.value = Offset(
                        (panOffset.value.x + pan.x).coerceIn(-maxOffX, maxOffX),
                        (panOffset.value.y + pan.y).coerceIn(-maxOffY, maxOffY)
                    )
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                    continue
                }

                // Once a pinch or pan has happened in this gesture, single-finger movement never
                // starts a vertical drag before release.
                if (pinchOrPanActive) continue

                verticalAccum += pan.y
                horizontalAccum += pan.x
                // The lock needs more than 18 px of vertical travel and more than 1.25 times the
                // horizontal travel: v=20, h=15 locks (18.75 < 20), but v=20, h=17 does not
                // (21.25). Once set, it stays set for the gesture.
                if (!verticalGestureLocked && abs(verticalAccum) > 18f && abs(verticalAccum) > abs(horizontalAccum) * 1.25f) {
                    verticalGestureLocked = true
                }
                if (verticalGestureLocked) {
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                    // A new coroutine is launched for each locked move event.
                    scope.launch { snapVerticalDragOffset(verticalDragOffset, verticalAccum) }
                }
            }

            // The gesture ends only when every pointer has lifted; break returns to awaiting the
            // next first down.
            if (event.changes.none { it.pressed }) {
                if (verticalGestureLocked) {
                    val finalOffset = verticalDragOffset.value
                    when {
                        // A positive offset past the dismiss threshold closes the viewer. A
                        // negative offset past the EXIF threshold opens the sheet. Anything in
                        // between settles the offset.
                        finalOffset > dismissThresholdPx -> {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            onDismiss()
                        }
                        finalOffset < -exifRevealThresholdPx -> {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            showExifSheet.value = true
                            scope.launch { resetVerticalDragOffset(verticalDragOffset) }
                        }
                        else -> scope.launch { settleVerticalDragOffset(verticalDragOffset) }
                    }
                }
                break
            }
        }
    }
}
