package com.example.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.example.data.db.InspectionEntity
import com.example.ui.components.GalleryLongPressContextMenu
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState

private fun writeShowColumnToastBadge(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun readHasUserResizedGrid(delegate: MutableState<Boolean>): Boolean {
    return delegate.value
}

private fun writeHasUserResizedGrid(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

/**
 * Reacts to back presses by un-stacking modals in order: context menu, detail view,
 * selection mode, then leaves the gallery for the viewfinder.
 */
fun handleBack(
    isDetailOpen: Boolean,
    viewModel: InspectionViewModel,
    contextMenuEntity: MutableState<InspectionEntity?>,
    isSelectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
) {
    // Branch order sets the unwind order, and only the first match runs, so each back press undoes
    // one layer; reordering would let a press skip past an open menu or detail view.
    when {
        readContextMenuEntity(contextMenuEntity) != null -> writeContextMenuEntity(contextMenuEntity, null)
        isDetailOpen -> viewModel.setGalleryDetailOpen(false)
        readSelectionMode(isSelectionMode) -> {
            writeSelectionMode(isSelectionMode, false)
            // Clearing the ids with the mode means re-entering selection mode starts with nothing
            // selected.
            writeSelectedIds(selectedIds, emptySet())
        }
        else -> viewModel.navigateTo(AppScreen.VIEWFINDER)
    }
}

/**
 * Content of the shared-transition layout: the animated switch between gallery and detail,
 * plus the long-press context menu on top.
 */
@Composable
fun SharedTransitionScope.InspectionGalleryContent(
    isDetailOpen: Boolean,
    viewModel: InspectionViewModel,
    context: Context,
    items: List<InspectionEntity>,
    uiState: UiState,
    haptic: HapticFeedback,
    columnCount: MutableIntState,
    isSelectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    showColumnToastBadge: MutableState<Boolean>,
    hasUserResizedGrid: MutableState<Boolean>,
    contextMenuEntity: MutableState<InspectionEntity?>,
) {
    AnimatedContent(
        targetState = isDetailOpen,
        transitionSpec = { galleryTransition() },
        label = "gallery_shared_element_transition"
    ) { targetDetailOpen ->
        AnimatedGalleryContent(
            items = items,
            uiState = uiState,
            viewModel = viewModel,
            context = context,
            haptic = haptic,
            columnCount = columnCount,
            isSelectionMode = isSelectionMode,
            selectedIds = selectedIds,
            showColumnToastBadge = showColumnToastBadge,
            hasUserResizedGrid = hasUserResizedGrid,
            contextMenuEntity = contextMenuEntity,
            scope = this,
            targetState = targetDetailOpen
        )
    }

    // Declared after AnimatedContent so the menu draws above both gallery and detail; a null
    // entity hides it.
    GalleryLongPressContextMenu(
        targetEntity = readContextMenuEntity(contextMenuEntity),
        onDismiss = { dismissContextMenu(contextMenuEntity) },
        onShare = { onShareRequested(viewModel, context, it) },
        onExport = { onExportRequested(viewModel, context, it) },
        onSelect = { onSelectRequested(isSelectionMode, selectedIds, it) },
        onDelete = { onDeleteRequested(viewModel, it) },
        onFavorite = { onFavoriteRequested(viewModel, it) }
    )
}

fun galleryTransition(): ContentTransform {
    // Incoming fades over 240 ms while outgoing fades over 200 ms, so both overlap and the old
    // content is gone 40 ms before the new is fully opaque.
    return fadeIn(animationSpec = tween(240)) togetherWith fadeOut(animationSpec = tween(200))
}
