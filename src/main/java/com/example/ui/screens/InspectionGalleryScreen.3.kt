package com.example.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.example.data.db.InspectionEntity
import com.example.ui.components.GalleryFullScreenViewer
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState

// Animated content of the gallery screen: shows the full-screen detail viewer when
// detailVisible is set, otherwise the grid, each wired to remembered handlers.
@Composable
private fun GalleryContent(
    items: List<InspectionEntity>,
    uiState: UiState,
    sharedTransitionLayout: SharedTransitionScope,
    viewModel: InspectionViewModel,
    context: Context,
    haptic: HapticFeedback,
    columnCountState: MutableIntState,
    isSelectionModeState: MutableState<Boolean>,
    selectedIdsState: MutableState<Set<Long>>,
    showColumnToastBadgeState: MutableState<Boolean>,
    hasUserResizedGridState: MutableState<Boolean>,
    contextMenuEntityState: MutableState<InspectionEntity?>,
    animatedContentScope: AnimatedContentScope,
    detailVisible: Boolean
) {
    if (detailVisible) {
        // The detail view needs a non-empty list here: for an empty list the range is 0..-1, and
        // coerceIn throws on an empty range. A stale index is clamped to the last item, so index 7
        // with 5 items opens item 4.
        val idx = uiState.selectedGalleryIndex.coerceIn(0, items.lastIndex)

        // Each handler is remembered and keyed on what it captures, so the viewer gets the same
        // lambda instance on every recomposition. A changed key rebuilds the lambda, so it never
        // calls an old view model or context.
        val onOpenDetailStable = remember(viewModel) {
            { newIdx: Int -> openGalleryDetail(viewModel, newIdx) }
        }
        val onCloseDetailStable = remember(viewModel) {
            { closeGalleryDetail(viewModel) }
        }
        val onPhotoEditStable = remember(viewModel) {
            { entity: InspectionEntity -> openPhotoEditor(viewModel, entity) }
        }
        val onShareStable = remember(viewModel, context) {
            { entity: InspectionEntity -> shareMedia(viewModel, context, entity) }
        }
        val onCopyStable = remember(viewModel, context) {
            { entity: InspectionEntity -> copyCoordinates(viewModel, context, entity) }
        }
        val onOpenHistoricalStable = remember(viewModel) {
            { entity: InspectionEntity -> openHistoricalInspection(viewModel, entity) }
        }
        val onDeleteStable = remember(viewModel) {
            { entity: InspectionEntity -> deleteInspection(viewModel, entity) }
        }
        val onNoteChangeStable = remember(viewModel) {
            { id: Long, note: String -> updateInspectionNote(viewModel, id, note) }
        }

        GalleryFullScreenViewer(
            inspections = items,
            initialIndex = idx,
            sharedTransitionScope = sharedTransitionLayout,
            animatedContentScope = animatedContentScope,
            onOpenDetail = onOpenDetailStable,
            onClose = onCloseDetailStable,
            onPhotoEdit = onPhotoEditStable,
            onShare = onShareStable,
            onCopy = onCopyStable,
            onOpenHistorical = onOpenHistoricalStable,
            onDelete = onDeleteStable,
            onNoteChange = onNoteChangeStable
        )
    } else {
        // Plain values are read from the state holders here and passed down, while the handlers
        // below keep the holders so they can write to them.
        val columnCount = readColumnCount(columnCountState)
        val isSelectionMode = readIsSelectionMode(isSelectionModeState)
        val selectedIds = readSelectedIds(selectedIdsState)
        val showColumnToastBadge = readShowColumnToastBadge(showColumnToastBadgeState)

        val onColumnCountChangeStable = remember(haptic) {
            { nextCols: Int -> onColumnCountChange(haptic, columnCountState, hasUserResizedGridState, nextCols) }
        }
        val onClearSelectionStable = remember(viewModel) {
            { onClearSelection(viewModel) }
        }
        // The lambda captures only the state holders, which it reads when it runs, so it has no
        // key. It stays current only while the same holders are passed in.
        val onEnterSelectionStable = remember {
            { enterSelectionMode(isSelectionModeState, selectedIdsState) }
        }
        // Keyed on items so that select-all uses the current list rather than the one shown when
        // the lambda was first built.
        val onSelectAllStable = remember(items) {
            { selectAll(items, selectedIdsState) }
        }
        val onSelectionChangeStable = remember {
            { updated: Set<Long> -> updateSelectedIds(selectedIdsState, updated) }
        }
        // Tap and bulk handlers capture items, so they are rebuilt whenever the list changes.
        val onItemTapStable = remember(items, viewModel) {
            { entity: InspectionEntity -> onItemTap(items, viewModel, entity) }
        }
        val onItemLongPressStable = remember(haptic) {
            { entity: InspectionEntity -> onItemLongPress(haptic, contextMenuEntityState, entity) }
        }
        val onShareSelectedStable = remember(items, viewModel, context) {
            { onShareSelected(items, viewModel, context, selectedIdsState) }
        }
        val onDeleteSelectedStable = remember(items, viewModel, context) {
            { onDeleteSelected(items, viewModel, context, selectedIdsState) }
        }
        val onExitSelectionStable = remember(viewModel) {
            { onExitSelection(viewModel, selectedIdsState, isSelectionModeState) }
        }

        GalleryGridScaffold(
            items = items,
            columnCount = columnCount,
            isSelectionMode = isSelectionMode,
            selectedIds = selectedIds,
            showColumnToastBadge = showColumnToastBadge,
            sharedTransitionLayout = sharedTransitionLayout,
            animatedContentScope = animatedContentScope,
            onColumnCountChange = onColumnCountChangeStable,
            onClearSelection = onClearSelectionStable,
            onEnterSelection = onEnterSelectionStable,
            onSelectAll = onSelectAllStable,
            onSelectionChange = onSelectionChangeStable,
            onItemTap = onItemTapStable,
            onItemLongPress = onItemLongPressStable,
            onShareSelected = onShareSelectedStable,
            onDeleteSelected = onDeleteSelectedStable,
            onExitSelection = onExitSelectionStable,
        )
    }
}

private fun openGalleryDetail(viewModel: InspectionViewModel, newIdx: Int) {
    viewModel.setGalleryDetailOpen(true, newIdx)
}

private fun closeGalleryDetail(viewModel: InspectionViewModel) {
    viewModel.setGalleryDetailOpen(false)
}

private fun openPhotoEditor(viewModel: InspectionViewModel, entity: InspectionEntity) {
    viewModel.openPhotoEditor(entity)
}

private fun shareMedia(viewModel: InspectionViewModel, context: Context, entity: InspectionEntity) {
    viewModel.shareMediaEntity(context, entity)
}

private fun copyCoordinates(viewModel: InspectionViewModel, context: Context, entity: InspectionEntity) {
    viewModel.copyCoordinates(context, entity)
}

private fun openHistoricalInspection(viewModel: InspectionViewModel, entity: InspectionEntity) {
    viewModel.openHistoricalInspection(entity)
}

private fun deleteInspection(viewModel: InspectionViewModel, entity: InspectionEntity) {
    // Deletion goes by id only, so the rest of the entity's fields play no part.
    viewModel.deleteInspection(entity.id)
}

private fun updateInspectionNote(viewModel: InspectionViewModel, id: Long, note: String) {
    viewModel.updateInspectionNote(id, note)
}
