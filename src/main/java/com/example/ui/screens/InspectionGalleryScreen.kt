package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import com.example.data.db.InspectionEntity
import com.example.ui.components.GalleryThemeTokens
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState
import kotlinx.coroutines.delay

@Composable
fun InspectionGalleryScreen(
    viewModel: InspectionViewModel,
    uiState: UiState,
    modifier: Modifier = Modifier
) {
    val items = uiState.pastInspections
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current

    // Responsive State
    var columnCount by remember { mutableIntStateOf(3) } // Default 3
    var isSelectionMode by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf(setOf<Long>()) }
    var contextMenuEntity by remember { mutableStateOf<InspectionEntity?>(null) }

    // Flag badge to show temporarily when columns change
    var showColumnToastBadge by remember { mutableStateOf(false) }
    var hasUserResizedGrid by remember { mutableStateOf(false) }

    // Drops selected ids whose inspection is no longer in the list. An empty list also leaves
    // selection mode. For example, selected {1, 2, 5} with listed ids {1, 2, 3} becomes {1, 2}.
    LaunchedEffect(items) {
        if (items.isEmpty()) {
            selectedIds = emptySet()
            isSelectionMode = false
        } else if (selectedIds.isNotEmpty()) {
            val validIds = HashSet<Long>(items.size).apply {
                items.forEach { add(it.id) }
            }
            val retainedIds = selectedIds.intersect(validIds)
            // The state is reassigned only when something was dropped, so an unchanged selection
            // keeps the same set instance.
            if (retainedIds.size != selectedIds.size) {
                selectedIds = retainedIds
            }
        }
    }

    // This also runs on first composition with the default of 3, so the flag keeps the badge
    // hidden until the user has resized. A further change restarts the effect and cancels the
    // pending delay, so the badge stays 900 ms after the last change.
    LaunchedEffect(columnCount) {
        if (hasUserResizedGrid) {
            showColumnToastBadge = true
            delay(900)
            showColumnToastBadge = false
        }
    }

    // Intercept back press to dismiss detail or cancel selection mode
    val isDetailOpen = uiState.isGalleryDetailOpen && items.isNotEmpty()
    // Back closes the topmost layer first: detail, then the context menu, then selection mode.
    // Detail counts as open only while there are items, so a stale detail flag over an empty list
    // is skipped.
    BackHandler {
        if (isDetailOpen) {
            viewModel.setGalleryDetailOpen(false)
        } else if (contextMenuEntity != null) {
            contextMenuEntity = null
        } else if (isSelectionMode) {
            isSelectionMode = false
            selectedIds = emptySet()
        }
    }

    SharedTransitionLayout(
        modifier = modifier
            .fillMaxSize()
            .background(GalleryThemeTokens.obsidianBg)
            .testTag("gallery_root_screen")
    ) {
        sharedTransitionContent(
            isDetailOpen = isDetailOpen,
            viewModel = viewModel,
            context = context,
            items = items,
            uiState = uiState,
            haptic = haptic,
            columnCount = columnCount,
            isSelectionMode = isSelectionMode,
            selectedIds = selectedIds,
            showColumnToastBadge = showColumnToastBadge,
            hasUserResizedGrid = hasUserResizedGrid,
            contextMenuEntity = contextMenuEntity
        )
    }
}

private fun getColumnCount(columnCount: MutableIntState): Int = columnCount.intValue

private fun setColumnCount(columnCount: MutableIntState, value: Int) {
    columnCount.intValue = value
}

private fun getSelectionMode(isSelectionMode: MutableState<Boolean>): Boolean = isSelectionMode.value

private fun setSelectionMode(isSelectionMode: MutableState<Boolean>, value: Boolean) {
    isSelectionMode.value = value
}

private fun getSelectedIds(selectedIds: MutableState<Set<Long>>): Set<Long> = selectedIds.value

private fun setSelectedIds(selectedIds: MutableState<Set<Long>>, ids: Set<Long>) {
    selectedIds.value = ids
}

private fun getContextMenuEntity(contextMenuEntity: MutableState<InspectionEntity?>): InspectionEntity? =
    contextMenuEntity.value

private fun setContextMenuEntity(contextMenuEntity: MutableState<InspectionEntity?>, entity: InspectionEntity?) {
    contextMenuEntity.value = entity
}

private fun getShowColumnToastBadge(showColumnToastBadge: MutableState<Boolean>): Boolean =
    showColumnToastBadge.value
