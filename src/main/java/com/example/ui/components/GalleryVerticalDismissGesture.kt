/*
 * Turns raw pointer input into a pull-down-to-dismiss drag for the gallery viewer, with a tap
 * fallback that toggles the video controller. Each gesture sums single-finger pan movement. Once
 * that movement counts as a downward drag, the code consumes position changes and snaps the shared
 * offset Animatable to the running distance. On release, the offset decides the outcome: past the
 * threshold it gives haptic feedback, stops playback and dismisses; otherwise it springs back to
 * zero.
 */
package com.example.ui.components

import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A single-finger downward drag dismisses the viewer; a short tap toggles the media controller. */
internal suspend fun PointerInputScope.verticalDismissGesture(
    scope: CoroutineScope,
    verticalDragOffset: Animatable<Float, AnimationVector1D>,
    videoDismissThresholdPx: Float,
    haptic: HapticFeedback,
    onDismiss: () -> Unit,
    activeMediaControllerState: MutableState<MediaController?>,
    activeVideoViewState: MutableState<VideoView?>,
    playingVideoIdState: MutableState<Long?>
) {
    awaitEachGesture {
        // requireUnconsumed = false lets the gesture start even when a child has already consumed
        // the down event.
        awaitFirstDown(requireUnconsumed = false)
        var verticalAccum = 0f
        var horizontalAccum = 0f
        var totalMove = 0f
        var isDragging = false
        var event = awaitPointerEvent()
        while (true) {
            val pressedCount = event.changes.count { it.pressed }
            // Frames with two or more pressed pointers add nothing, so multi-finger input neither
            // starts nor moves the drag.
            if (pressedCount == 1) {
                val pan = event.calculatePan()
                verticalAccum += pan.y
                horizontalAccum += pan.x
                totalMove += abs(pan.x) + abs(pan.y)
                // The drag starts only downward. For example, 20px down with 15px sideways passes,
                // since 20 > 18 and 20 > 17.25; 20px down with 18px sideways fails.
                if (!isDragging && verticalAccum > 18f && verticalAccum > abs(horizontalAccum) * 1.15f) {
                    isDragging = true
                    runCatching { activeMediaControllerState.value?.hide() }
                }
                if (isDragging) {
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                    // Negative totals clamp to 0, so dragging back above the start point never
                    // moves the content upward.
                    scope.launch { verticalDragOffset.snapTo(verticalAccum.coerceAtLeast(0f)) }
                }
            }
            val anyPressed = event.changes.any { it.pressed }
            if (!anyPressed) break
            event = awaitPointerEvent()
        }
        if (isDragging) {
            if (verticalDragOffset.value > videoDismissThresholdPx) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                stopActiveVideoPlayback(activeMediaControllerState, activeVideoViewState, playingVideoIdState)
                onDismiss()
            } else {
                scope.launch { verticalDragOffset.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 1500f)) }
            }
        } else if (totalMove < 22f) {
            // runCatching swallows any exception the controller throws while toggling.
            runCatching {
                val controller = activeMediaControllerState.value
                if (controller != null) {
                    if (controller.isShowing) controller.hide() else controller.show(3000)
                }
            }
        }
    }
}
