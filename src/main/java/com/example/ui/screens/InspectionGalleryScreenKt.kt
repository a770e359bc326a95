package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.db.InspectionEntity
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel

// Callbacks the gallery screen uses for grid sizing, selection, sharing, copying, deleting
// and opening entities. The state helpers they call are declared elsewhere in the screen:
//   fun gridColumnCount(columnCount: MutableIntState): Int
//   fun setGridColumnCount(columnCount: MutableIntState, i: Int)
//   fun isSelectionMode(isSelectionMode: MutableState<Boolean>): Boolean
//   fun setSelectionMode(isSelectionMode: MutableState<Boolean>, z: Boolean)
//   fun selectedIds(selectedIds: MutableState<Set<Long>>): Set<Long>
//   fun setSelectedIds(selectedIds: MutableState<Set<Long>>, set: Set<Long>)
//   fun setContextMenuEntity(contextMenuEntity: MutableState<InspectionEntity?>, entity: InspectionEntity?)
//   fun setHasUserResizedGrid(hasUserResizedGrid: MutableState<Boolean>, z: Boolean)
fun onGridColumnsChanged(
    haptic: HapticFeedback,
    columnCount: MutableIntState,
    hasUserResizedGrid: MutableState<Boolean>,
    nextCols: Int
) {
    // Choosing the current count does nothing: no haptic and the user-resized flag stays as it
    // was.
    if (nextCols != gridColumnCount(columnCount)) {
        setHasUserResizedGrid(hasUserResizedGrid, true)
        setGridColumnCount(columnCount, nextCols)
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}

fun openViewfinder(viewModel: InspectionViewModel) {
    viewModel.navigateTo(AppScreen.VIEWFINDER)
}

fun toggleSelectionMode(
    isSelectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>
) {
    setSelectionMode(isSelectionMode, !isSelectionMode(isSelectionMode))
    // This reads the state after the flip, so leaving selection mode drops the selection and the
    // next entry starts empty.
    if (!isSelectionMode(isSelectionMode)) {
        setSelectedIds(selectedIds, emptySet())
    }
}

fun toggleSelectAll(
    items: List<InspectionEntity>,
    selectedIds: MutableState<Set<Long>>
) {
    // Only the counts are compared: when as many ids are selected as there are items, everything
    // is cleared, otherwise every item's id is selected. With 3 items, 3 selected gives none and 2
    // selected gives all 3.
    setSelectedIds(selectedIds, if (selectedIds(selectedIds).size == items.size) emptySet() else (items.map { it.id }.toSet()))
}

fun onSelectedIdsChanged(selectedIds: MutableState<Set<Long>>, updated: Set<Long>) {
    setSelectedIds(selectedIds, updated)
}

fun openGalleryDetail(
    items: List<InspectionEntity>,
    viewModel: InspectionViewModel,
    entity: InspectionEntity
) {
    // An entity missing from the list gives -1, which is raised to 0 so the detail opens at the
    // first item.
    val idx = items.indexOfFirst { it.id == entity.id }.coerceAtLeast(0)
    viewModel.setGalleryDetailOpen(true, idx)
}

fun onItemLongPress(
    haptic: HapticFeedback,
    contextMenuEntity: MutableState<InspectionEntity?>,
    entity: InspectionEntity
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    setContextMenuEntity(contextMenuEntity, entity)
}

fun shareSelected(
    items: List<InspectionEntity>,
    viewModel: InspectionViewModel,
    context: Context,
    selectedIds: MutableState<Set<Long>>
) {
    // The filter keeps list order and skips selected ids that are no longer in the list.
    viewModel.shareMultipleMediaEntities(context, items.filter { selectedIds(selectedIds).contains(it.id) })
}

fun copySelectedCoordinates(
    items: List<InspectionEntity>,
    viewModel: InspectionViewModel,
    context: Context,
    selectedIds: MutableState<Set<Long>>
) {
    viewModel.copyMultipleCoordinates(context, items.filter { selectedIds(selectedIds).contains(it.id) })
}

fun deleteSelected(
    viewModel: InspectionViewModel,
    selectedIds: MutableState<Set<Long>>,
    isSelectionMode: MutableState<Boolean>
) {
    // Capture the ids before clearing the selection; reading them after the clear would pass an
    // empty set to the delete.
    val toDelete = selectedIds(selectedIds)
    setSelectionMode(isSelectionMode, false)
    setSelectedIds(selectedIds, emptySet())
    viewModel.deleteInspections(toDelete)
}

fun dismissContextMenu(contextMenuEntity: MutableState<InspectionEntity?>) {
    setContextMenuEntity(contextMenuEntity, null)
}

fun copyEntityCoordinates(
    viewModel: InspectionViewModel,
    context: Context,
    entity: InspectionEntity
) {
    viewModel.copyCoordinates(context, entity)
}

fun shareEntity(
    viewModel: InspectionViewModel,
    context: Context,
    entity: InspectionEntity
) {
    viewModel.shareMediaEntity(context, entity)
}

fun startSelectionWith(
    isSelectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    entity: InspectionEntity
) {
    setSelectionMode(isSelectionMode, true)
    // Adding an id that is already selected leaves the set unchanged.
    setSelectedIds(selectedIds, selectedIds(selectedIds) + entity.id)
}

fun openPhotoEditorFor(viewModel: InspectionViewModel, entity: InspectionEntity) {
    viewModel.openPhotoEditor(entity)
}

fun deleteEntity(viewModel: InspectionViewModel, entity: InspectionEntity) {
    viewModel.deleteInspection(entity.id)
}
