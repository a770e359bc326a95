/*
 * Runs a pointer-input loop that turns a mostly horizontal drag over grid tiles into a
 * multi-select or multi-deselect. Pointer positions are shifted by gridRootOrigin into root
 * coordinates and matched against tileBoundsMap, which must already hold tile bounds in those same
 * coordinates. The tile under the start point fixes add or remove mode for the whole drag. Each
 * newly crossed tile then goes through onUpdateSelection with a haptic tick. Near the grid's top
 * or bottom edge, gridState is scrolled in small launched steps.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 드래그로 여러 타일을 선택하거나 해제하는 제스처.
 * 가로 방향 드래그일 때만 동작하며, 시작 타일의 선택 여부에 따라 지나가는 타일을
 * 누적 추가하거나 누적 해제하고, 그리드의 상/하단 근접 시 자동 스크롤을 병행한다.
 */
internal class DragSelectGesture(
    private val currentSelectionState: MutableState<Set<Long>>,
    private val onUpdateSelection: (Set<Long>) -> Unit,
    private val haptic: HapticFeedback,
    private val edgeScrollZonePx: Float,
    private val scope: CoroutineScope,
    private val gridRootOrigin: MutableState<Offset>,
    private val tileBoundsMap: HashMap<Long, Rect>,
    private val gridHeightPx: MutableFloatState,
    private val gridState: LazyGridState
) {
    /**
     * Waits for a down even if another handler already consumed it, then tracks one pointer until
     * it lifts. The summed dx and dy decide the drag direction once either passes 16 px.
     */
    val gesture: suspend AwaitPointerEventScope.() -> Unit = {
            val down = awaitFirstDown(requireUnconsumed = false)
            var totalDx = 0f
            var totalDy = 0f
            var directionResolved = false
            var dragSelecting = true
            var lastSelectedId: Long? = null
            var event = awaitPointerEvent()
            while (true) {
                val pressed = event.changes.filter { it.pressed }
                // The gesture stops when no pointer or more than one pointer is pressed, so a
                // second finger ends drag selection.
                if (pressed.size != 1) break
                val change = pressed.first()
                val delta = change.position - change.previousPosition
                totalDx += delta.x
                totalDy += delta.y
                if (!directionResolved) {
                    // Changes are not consumed until the direction is resolved, so other handlers
                    // still see them as unconsumed. For example, totalDx 20 and totalDy 21 count
                    // as horizontal because 20 >= 18.9, while totalDx 10 and totalDy 17 end the
                    // loop because 10 < 15.3.
                    if (abs(totalDx) > 16f || abs(totalDy) > 16f) {
                        // 가로 비중이 충분히 클 때만 드래그 선택 활성화.
                        if (abs(totalDx) >= abs(totalDy) * 0.9f) {
                            directionResolved = true
                            // 시작 지점 타일을 선택/해제 기준으로 삼고 즉시 반영.
                            val startRoot = gridRootOrigin.value + down.position
                            val startId = findTileIdAtRoot(tileBoundsMap, startRoot)
                            if (startId != null) {
                                // An unselected start tile puts the whole drag in add mode, and a
                                // selected one puts it in remove mode. With no tile under the
                                // start point, add mode stays on and lastSelectedId stays null.
                                dragSelecting = startId !in currentSelectionState.value
                                lastSelectedId = startId
                                onUpdateSelection(
                                    if (dragSelecting) currentSelectionState.value + startId
                                    else currentSelectionState.value - startId
                                )
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            }
                        } else {
                            // 가로 드래그가 아니면 드래그 선택 없이 제스처를 끝낸다.
                            break
                        }
                    }
                }
                if (directionResolved) {
                    // Once the direction is resolved, every move is consumed, so later handlers
                    // see it as already used.
                    change.consume()
                    val currentRoot = gridRootOrigin.value + change.position
                    val hitId = findTileIdAtRoot(tileBoundsMap, currentRoot)
                    // lastSelectedId stops a tile from being reapplied while the finger stays on
                    // it. Going back to an earlier tile after crossing another applies it again,
                    // which the equality check below turns into a no-op.
                    if (hitId != null && hitId != lastSelectedId) {
                        lastSelectedId = hitId
                        val newSelection = if (dragSelecting) {
                            currentSelectionState.value + hitId
                        } else {
                            currentSelectionState.value - hitId
                        }
                        if (newSelection != currentSelectionState.value) {
                            onUpdateSelection(newSelection)
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    }
                    // 상/하단 근접 시 자동 스크롤.
                    val gridHeightNow = gridHeightPx.floatValue
                    // The edge checks compare the pointer's local y with the grid height, while
                    // tile hits use root coordinates. A height of zero or less skips scrolling.
                    if (gridHeightNow > 0f) {
                        val y = change.position.y
                        if (y > gridHeightNow - edgeScrollZonePx) {
                            // A separate scroll of 0.35 of the zone is launched for each event
                            // inside the zone. For example, a 100 px zone scrolls 35 px per event,
                            // so scroll speed follows the event rate.
                            scope.launch { gridState.scrollBy(edgeScrollZonePx * 0.35f) }
                        } else if (y < edgeScrollZonePx) {
                            scope.launch { gridState.scrollBy(-edgeScrollZonePx * 0.35f) }
                        }
                    }
                }
                // The loop goes on while any pointer is down and waits for the next event before
                // checking again.
                if (event.changes.any { it.pressed }) {
                    event = awaitPointerEvent()
                } else {
                    break
                }
            }
    }
}
