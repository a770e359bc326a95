/*
 * Runs one pointer gesture from the first touch until every pointer lifts, and turns a two-finger
 * zoom into column steps among 1, 3 and 5. The zoom of each frame is multiplied into a running
 * factor. A clamped copy of that factor drives pinchVisualScale as visual feedback, and crossing a
 * threshold calls onColumnCountChanged and resets the factor to 1.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

internal suspend fun AwaitPointerEventScope.handlePinchGesture(
    currentColumnState: MutableIntState,
    onColumnCountChanged: (Int) -> Unit,
    pinchVisualScale: MutableFloatState
) {
    // Unconsumed is not required, so the gesture starts even when another handler has already
    // taken the down event.
    awaitFirstDown(requireUnconsumed = false)
    var accumulatedZoom = 1f
    var pinchDetected = false
    
    while (true) {
        val event = awaitPointerEvent()
        // Only pressed pointers count, so a frame with a single finger does not change the factor
        // or the scale.
        val activePointers = event.changes.count { it.pressed }
        
        if (activePointers >= 2) {
            pinchDetected = true
            val zoom = event.calculateZoom()
            if (zoom != 1f) {
                accumulatedZoom *= zoom

                // The feedback stays within 0.9 to 1.1, while a step needs a factor above 1.2 or
                // below 0.82.
                val clampedVisual = accumulatedZoom.coerceIn(0.9f, 1.1f) 
                pinchVisualScale.floatValue = clampedVisual
                
                val currentColumns = currentColumnState.intValue
                
                // Zooming in reduces the column count, zooming out increases it
                if (accumulatedZoom > 1.2f) { 
                    // For example, at 5 columns two frames of zoom 1.1 give 1.21, which is above
                    // 1.2, so 3 is sent and the factor resets.
                    val nextColumns = when(currentColumns) {
                        5 -> 3
                        3 -> 1
                        else -> 1
                    }
                    // At 1 column nextColumns equals the current value, so nothing is sent and the
                    // factor keeps growing.
                    if (nextColumns != currentColumns) {
                        onColumnCountChanged(nextColumns)
                        accumulatedZoom = 1f 
                    }
                } else if (accumulatedZoom < 0.82f) { 
                    val nextColumns = when(currentColumns) {
                        1 -> 3
                        3 -> 5
                        else -> 5
                    }
                    if (nextColumns != currentColumns) {
                        onColumnCountChanged(nextColumns)
                        accumulatedZoom = 1f 
                    }
                }
                
                // Consume moved pointers while pinching
                event.changes.forEach { 
                    if (it.positionChanged()) {
                        it.consume()
                    }
                }
            }
        }
        
        // The loop ends only when no pointer is pressed, so lifting one finger keeps the gesture
        // running.
        if (event.changes.all { !it.pressed }) {
            break
        }
    }
    
    // The scale is reset only after a pinch, so single-finger gestures leave it as it was.
    if (pinchDetected) {
        pinchVisualScale.floatValue = 1f
    }
}
