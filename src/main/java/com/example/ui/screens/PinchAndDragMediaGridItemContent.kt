/*
 * Renders one lazy grid cell by looking up the inspection at the given index, checking its id
 * against selectedIds, and passing the result to GallerySquareTile with callbacks built from
 * TileBoundsCallback, ItemClickAction and ItemLongPressAction. Each callback is remembered, keyed
 * on every value it captures, so a new callback object is built only when one of those inputs
 * changes. tileBoundsMap is the caller's own map, passed through to TileBoundsCallback. The cell's
 * modifier adds item placement animation and a per-index test tag.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import com.example.data.db.InspectionEntity

// Content of one grid cell: the tile for the inspection at the given index, with remembered callbacks.
@OptIn(ExperimentalSharedTransitionApi::class)
internal class PinchAndDragMediaGridItemContent(
    private val items: List<InspectionEntity>,
    private val selectedIds: Set<Long>,
    private val columnCount: Int,
    private val isSelectionMode: Boolean,
    private val sharedTransitionScope: SharedTransitionScope,
    private val animatedVisibilityScope: AnimatedVisibilityScope,
    private val tileBoundsMap: HashMap<Long, Rect>,
    private val haptic: HapticFeedback,
    private val onUpdateSelection: (Set<Long>) -> Unit,
    private val onOpenItem: (InspectionEntity) -> Unit,
    private val onLongPressItem: (InspectionEntity) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items, so the grid's item count
        // must equal items.size.
        val item =
            items[index]
        // Selection is matched by id, so an empty selectedIds leaves every tile unselected.
        val isSelected = selectedIds.contains(item.id)
        GallerySquareTile(
            entity = item,
            columnCount = columnCount,
            isSelectionMode = isSelectionMode,
            isSelected = isSelected,
            sharedTransitionScope = sharedTransitionScope,
            animatedVisibilityScope = animatedVisibilityScope,
            onPositioned = remember(tileBoundsMap, item) { TileBoundsCallback(tileBoundsMap, item) },
            onClick = remember(
                isSelectionMode,
                haptic,
                isSelected,
                selectedIds,
                item,
                onUpdateSelection,
                onOpenItem
            ) {
                // The remember keys above list exactly the arguments passed here, so a cached
                // action never holds a stale selection or item. Any new argument must also be
                // added to the keys.
                ItemClickAction(
                    isSelectionMode,
                    haptic,
                    isSelected,
                    selectedIds,
                    item,
                    onUpdateSelection,
                    onOpenItem
                )
            },
            onLongClick = remember(
                isSelectionMode,
                isSelected,
                selectedIds,
                item,
                onUpdateSelection,
                onLongPressItem
            ) {
                // haptic is left out of these keys because ItemLongPressAction does not take it.
                ItemLongPressAction(

                    isSelectionMode,
                    isSelected,
                    selectedIds,
                    item,
                    onUpdateSelection,
                    onLongPressItem
                )
            },
            modifier = with(scope) {
                // animateItem is only reachable inside LazyGridItemScope, which is why it is
                // called within with(scope). New items fade in over 180 ms. A damping ratio of
                // 0.85, below 1, lets moved items overshoot slightly before they settle.
                Modifier
                    .animateItem(
                        fadeInSpec = tween(durationMillis = 180),
                        placementSpec = spring(
                            dampingRatio = 0.85f,
                            stiffness = Spring.StiffnessMediumLow
                        )
                    )
            }
                .testTag("gallery_grid_item_$index"),
        )
    }
}
