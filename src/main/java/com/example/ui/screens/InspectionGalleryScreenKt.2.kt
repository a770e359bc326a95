package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

import com.example.data.db.InspectionEntity

private fun pinchVisualScale(pinchVisualScale: MutableFloatState): Float {
    return pinchVisualScale.floatValue
}

internal fun setPinchVisualScale(pinchVisualScale: MutableFloatState, f: Float) {
    pinchVisualScale.floatValue = f
}

private fun animatedGridScale(animatedGridScale: State<Float>): Float {
    return animatedGridScale.value
}

internal fun gridRootOrigin(gridRootOrigin: MutableState<Offset>): Offset {
    return gridRootOrigin.value
}

private fun setGridRootOrigin(gridRootOrigin: MutableState<Offset>, origin: Offset) {
    gridRootOrigin.value = origin
}

internal fun gridHeightPx(gridHeightPx: MutableFloatState): Float {
    return gridHeightPx.floatValue
}

private fun setGridHeightPx(gridHeightPx: MutableFloatState, f: Float) {
    gridHeightPx.floatValue = f
}

/** Finds which tile bounds contain [rootPoint] (root coordinate space). */
internal fun findTileIdAtRoot(tileBoundsMap: HashMap<Long, Rect>, rootPoint: Offset): Long? =
    tileBoundsMap.entries
        .firstOrNull { (_, rect) -> rect.contains(rootPoint) }
        ?.key

/**
 * The origin is stored in root coordinates, the same space boundsInRoot uses for the tile
 * rectangles, so root points can be tested against both without conversion.
 */
internal fun onGridCoordinatesChanged(
    gridRootOrigin: MutableState<Offset>,
    gridHeightPx: MutableFloatState,
    coords: LayoutCoordinates
) {
    setGridRootOrigin(gridRootOrigin, coords.positionInRoot())
    setGridHeightPx(gridHeightPx, coords.size.height.toFloat())
}

internal fun applyGridScale(
    animatedGridScale: State<Float>,
    graphicsLayer: GraphicsLayerScope
) {
    // Using one value for both axes keeps the grid's aspect ratio while it scales.
    graphicsLayer.scaleX = animatedGridScale(animatedGridScale)
    graphicsLayer.scaleY = animatedGridScale(animatedGridScale)
}

/**
 * Fills the grid with one tile per inspection, keyed by the inspection id.
 */
@OptIn(ExperimentalSharedTransitionApi::class, ExperimentalFoundationApi::class)
internal fun androidx.compose.foundation.lazy.grid.LazyGridScope.addGridItems(
    items: List<InspectionEntity>,
    selectedIds: Set<Long>,
    columnCount: Int,
    isSelectionMode: Boolean,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    tileBoundsMap: HashMap<Long, Rect>,
    haptic: HapticFeedback,
    onUpdateSelection: (Set<Long>) -> Unit,
    onOpenItem: (InspectionEntity) -> Unit,
    onLongPressItem: (InspectionEntity) -> Unit
) {
    // Keys are the inspection ids, so a tile keeps its state and its tileBoundsMap entry follows
    // the same inspection when the list reorders. Compose rejects duplicate keys, so ids in items
    // must be unique.
    itemsIndexed(
        items,
        key = { _, item -> item.id }
    ) { _, inspection ->
        InspectionTile(
            inspection = inspection,
            selected = inspection.id in selectedIds,
            selectionMode = isSelectionMode,
            sharedTransitionScope = sharedTransitionScope,
            animatedVisibilityScope = animatedVisibilityScope,
            modifier = Modifier
                .onGloballyPositioned { coords ->
                    tileBoundsMap[inspection.id] = coords.boundsInRoot()
                }
                .combinedClickable(
                    onClick = {
                        if (isSelectionMode) {
                            // Builds a new set instead of mutating selectedIds, so the caller
                            // always receives a fresh set. Tapping the same tile twice gives back
                            // the original selection.
                            onUpdateSelection(
                                if (inspection.id in selectedIds) selectedIds - inspection.id
                                else selectedIds + inspection.id
                            )
                        } else {
                            // A tap opens the item only outside selection mode. A long press
                            // always reaches onLongPressItem, in either mode.
                            onOpenItem(inspection)
                        }
                    },
                    onLongClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onLongPressItem(inspection)
                    }
                )
        )
    }
}
