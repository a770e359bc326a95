/*
 * Renders the inspection gallery: a pinch-resizable grid of captured photos and videos that
 * crossfades into a full-screen viewer, with a long-press context menu, a selection mode with a
 * bottom dock, and an empty state. InspectionGalleryScreen keeps the screen state in remembered
 * holders (column count, selection mode, selected ids, context-menu entity, badge flags) and
 * passes the holders down, so the grid, its gesture loops and the top-level callbacks write them
 * while the screen reads them through delegates. Whether the detail viewer is open, and at which
 * index, lives in the view model's UiState, and this file changes it only through
 * setGalleryDetailOpen. Every media action (share, copy, delete, edit, navigate) is forwarded to
 * InspectionViewModel. Effects keyed on the item list and the column count prune stale selections
 * and flash the column badge after a user resize, and back presses unwind the topmost layer first.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import com.example.data.db.InspectionEntity
import com.example.ui.components.FrostedGlassSurface
import com.example.ui.components.GalleryFloatingHeader
import com.example.ui.components.GalleryFullScreenViewer
import com.example.ui.components.GalleryLongPressContextMenu
import com.example.ui.components.GalleryMultiSelectDock
import com.example.ui.components.GalleryThemeTokens
import com.example.ui.components.formatGalleryDate
import com.example.ui.components.formatGalleryDuration
import com.example.ui.components.formatShortCoordinates
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState
import java.io.File
import kotlinx.coroutines.delay

@Composable
fun InspectionGalleryScreen(
    viewModel: InspectionViewModel,
    uiState: UiState,
    modifier: Modifier = Modifier
) {
    // Every grid tile, selection id and detail index in this screen refers to this list, so each
    // change of it reruns the pruning effect below and re-keys the remembered callbacks that
    // capture it.
    val items = uiState.pastInspections
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current

    // Responsive State. The holders go down to the grid and its handlers, which write them; this
    // composable reads them through the delegates.
    val columnCountState = remember { mutableIntStateOf(3) } // Default 3
    // Selection mode and the selected ids are separate holders: the mode can be on with an empty
    // set, and each path that turns the mode off also empties the set.
    val isSelectionModeState = remember { mutableStateOf(false) }
    val selectedIdsState = remember { mutableStateOf(setOf<Long>()) }
    // Non-null while the long-press context menu should show for that entity; back and dismiss
    // reset it to null.
    val contextMenuEntityState = remember { mutableStateOf<InspectionEntity?>(null) }
    val columnCount by columnCountState
    var isSelectionMode by isSelectionModeState
    var selectedIds by selectedIdsState

    // Flag badge to show temporarily when columns change
    val showColumnToastBadgeState = remember { mutableStateOf(false) }
    // Stays false until the first real column change, so the badge effect below does nothing for
    // the initial count of 3.
    val hasUserResizedGridState = remember { mutableStateOf(false) }
    var showColumnToastBadge by showColumnToastBadgeState
    val hasUserResizedGrid by hasUserResizedGridState

    // Keeps the selection a subset of the current items. Example: selected {1, 2, 3} and items
    // with ids {2, 3, 4} leave {2, 3}. An empty list also leaves selection mode.
    LaunchedEffect(items) {
        if (items.isEmpty()) {
            selectedIds = emptySet()
            isSelectionMode = false
        } else if (selectedIds.isNotEmpty()) {
            val validIds = HashSet<Long>(items.size).apply {
                items.forEach { add(it.id) }
            }
            // retainedIds is a subset of selectedIds, so equal sizes mean equal sets; the write
            // only happens when something was dropped, which avoids a needless state change and
            // recomposition.
            val retainedIds = selectedIds.intersect(validIds)
            if (retainedIds.size != selectedIds.size) {
                selectedIds = retainedIds
            }
        }
    }

    // A new column count cancels the running effect and starts another, so two resizes 500 ms
    // apart keep the badge visible and restart the 900 ms timer from the second one.
    LaunchedEffect(columnCount) {
        if (hasUserResizedGrid) {
            showColumnToastBadge = true
            delay(900)
            showColumnToastBadge = false
        }
    }

    // Intercept back press to dismiss detail or cancel selection mode
    val isDetailOpen = uiState.isGalleryDetailOpen && items.isNotEmpty()
    // Back closes the topmost layer first (handleBack): the context menu, detail, selection mode,
    // and with none open it returns to the viewfinder. Detail counts as open only while there are
    // items, so a stale detail flag over an empty list is skipped.
    BackHandler {
        // Passes the holders rather than their values, so handleBack reads and clears the current
        // state at the moment of the press.
        handleBack(isDetailOpen, viewModel, contextMenuEntityState, isSelectionModeState, selectedIdsState)
    }

    // Gives the grid tiles and the full-screen viewer a common scope, so shared elements with
    // equal keys can animate between the two layouts.
    SharedTransitionLayout(
        modifier = modifier
            .fillMaxSize()
            .background(GalleryThemeTokens.obsidianBg)
            .testTag("gallery_root_screen")
    ) {
        InspectionGalleryContent(
            isDetailOpen = isDetailOpen,
            viewModel = viewModel,
            context = context,
            items = items,
            uiState = uiState,
            haptic = haptic,
            columnCount = columnCountState,
            isSelectionMode = isSelectionModeState,
            selectedIds = selectedIdsState,
            showColumnToastBadge = showColumnToastBadgeState,
            hasUserResizedGrid = hasUserResizedGridState,
            contextMenuEntity = contextMenuEntityState
        )
    }
}

/**
 * These helpers only read or write a holder's value. A read during composition subscribes the
 * caller to that holder, while a read inside an event lambda returns the value at the time of the
 * event.
 */
private fun gridColumnCount(columnCount: MutableIntState): Int = columnCount.intValue

private fun setGridColumnCount(columnCount: MutableIntState, value: Int) {
    columnCount.intValue = value
}

private fun isSelectionMode(isSelectionMode: MutableState<Boolean>): Boolean = isSelectionMode.value

private fun setSelectionMode(isSelectionMode: MutableState<Boolean>, value: Boolean) {
    isSelectionMode.value = value
}

private fun selectedIds(selectedIds: MutableState<Set<Long>>): Set<Long> = selectedIds.value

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

private fun writeShowColumnToastBadge(showColumnToastBadge: MutableState<Boolean>, value: Boolean) {
    showColumnToastBadge.value = value
}

private fun readHasUserResizedGrid(hasUserResizedGrid: MutableState<Boolean>): Boolean {
    return hasUserResizedGrid.value
}

private fun setHasUserResizedGrid(hasUserResizedGrid: MutableState<Boolean>, value: Boolean) {
    hasUserResizedGrid.value = value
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
    // The branches are checked in order, so one press undoes one layer. With the context menu open
    // and selection mode on, the first press only closes the menu and the second ends selection
    // mode.
    when {
        getContextMenuEntity(contextMenuEntity) != null -> setContextMenuEntity(contextMenuEntity, null)
        isDetailOpen -> viewModel.setGalleryDetailOpen(false)
        isSelectionMode(isSelectionMode) -> {
            setSelectionMode(isSelectionMode, false)
            // Emptying the set here means the next selection mode starts with no tiles checked.
            setSelectedIds(selectedIds, emptySet())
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
    // During the crossfade both the outgoing and the incoming content are composed, each with its
    // own targetDetailOpen, so the grid and the viewer coexist briefly and the shared element can
    // move between them.
    AnimatedContent(
        targetState = isDetailOpen,
        transitionSpec = { galleryTransition() },
        label = "gallery_shared_element_transition"
    ) { targetDetailOpen ->
        GalleryContent(
            items = items,
            uiState = uiState,
            sharedTransitionLayout = this@InspectionGalleryContent,
            viewModel = viewModel,
            context = context,
            haptic = haptic,
            columnCountState = columnCount,
            isSelectionModeState = isSelectionMode,
            selectedIdsState = selectedIds,
            showColumnToastBadgeState = showColumnToastBadge,
            hasUserResizedGridState = hasUserResizedGrid,
            contextMenuEntityState = contextMenuEntity,
            animatedContentScope = this,
            detailVisible = targetDetailOpen
        )
    }

    // Composed after the AnimatedContent, so it draws above both the grid and the viewer; its
    // callbacks receive the entity the menu was opened for.
    GalleryLongPressContextMenu(
        entity = getContextMenuEntity(contextMenuEntity),
        onDismiss = { dismissContextMenu(contextMenuEntity) },
        onCopyCoordinates = { copyEntityCoordinates(viewModel, context, it) },
        onShare = { shareEntity(viewModel, context, it) },
        onSelectMultiple = { startSelectionWith(isSelectionMode, selectedIds, it) },
        onEdit = { openPhotoEditorFor(viewModel, it) },
        onDelete = { deleteEntity(viewModel, it) }
    )
}

/**
 * The incoming content fades in over 240 ms while the outgoing one fades out in 200 ms, so the old
 * layer has gone before the new one is fully opaque.
 */
fun galleryTransition(): ContentTransform {
    return fadeIn(animationSpec = tween(240)) togetherWith fadeOut(animationSpec = tween(200))
}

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
        // The list can empty while the detail is still shown (its last item deleted, during the
        // closing transition); the range then stays 0..0 and the viewer dismisses itself. A stale
        // index is clamped to the last item, so index 7 with 5 items opens item 4.
        val idx = uiState.selectedGalleryIndex.coerceIn(0, items.lastIndex.coerceAtLeast(0))

        // Each callback is remembered against the values it captures, so recompositions of this
        // branch pass the same lambda instances to the viewer instead of new ones.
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

        // items and the clamped idx go in together; the viewer gets the whole list and starts on
        // idx.
        GalleryFullScreenViewer(
            items = items,
            initialIndex = idx,
            sharedTransitionScope = sharedTransitionLayout,
            animatedVisibilityScope = animatedContentScope,
            onPageChanged = onOpenDetailStable,
            onDismiss = onCloseDetailStable,
            onEdit = onPhotoEditStable,
            onShare = onShareStable,
            onCopyCoordinates = onCopyStable,
            onOpenAiAudit = onOpenHistoricalStable,
            onDelete = onDeleteStable,
            onSaveNote = onNoteChangeStable
        )
    } else {
        // Reading the holders here subscribes this branch, so a pinch, a selection change or the
        // badge flag recomposes the grid scaffold with the new values.
        val columnCount = gridColumnCount(columnCountState)
        val isSelectionMode = isSelectionMode(isSelectionModeState)
        val selectedIds = selectedIds(selectedIdsState)
        val showColumnToastBadge = getShowColumnToastBadge(showColumnToastBadgeState)

        val onColumnCountChangeStable = remember(haptic) {
            { nextCols: Int -> onGridColumnsChanged(haptic, columnCountState, hasUserResizedGridState, nextCols) }
        }
        val onBackToCameraStable = remember(viewModel) {
            { openViewfinder(viewModel) }
        }
        // No keys are needed because the holders were remembered once in InspectionGalleryScreen
        // and are the same objects on every recomposition.
        val onToggleSelectionStable = remember {
            { toggleSelectionMode(isSelectionModeState, selectedIdsState) }
        }
        // Keyed on items, because toggleSelectAll compares the selection size with the size of
        // this list.
        val onSelectAllStable = remember(items) {
            { toggleSelectAll(items, selectedIdsState) }
        }
        val onSelectionChangeStable = remember {
            { updated: Set<Long> -> onSelectedIdsChanged(selectedIdsState, updated) }
        }
        // Keyed on items so the index lookup in openGalleryDetail runs against the list currently
        // shown.
        val onItemTapStable = remember(items, viewModel) {
            { entity: InspectionEntity -> openGalleryDetail(items, viewModel, entity) }
        }
        // The context-menu holder is captured directly; only a change of haptic rebuilds this
        // lambda.
        val onItemLongPressStable = remember(haptic) {
            { entity: InspectionEntity -> onItemLongPress(haptic, contextMenuEntityState, entity) }
        }
        // The selected ids are read from the holder when the dock button is pressed, so the lambda
        // does not need the selection as a key.
        val onShareSelectedStable = remember(items, viewModel, context) {
            { shareSelected(items, viewModel, context, selectedIdsState) }
        }
        val onCopySelectedStable = remember(items, viewModel, context) {
            { copySelectedCoordinates(items, viewModel, context, selectedIdsState) }
        }
        // The view model gets a snapshot of the ids; deleteSelected clears the UI state before
        // calling it.
        val onDeleteSelectedStable = remember(viewModel) {
            { deleteSelected(viewModel, selectedIdsState, isSelectionModeState) }
        }

        GalleryGridScaffold(
            items = items,
            columnCount = columnCount,
            isSelectionMode = isSelectionMode,
            selectedIds = selectedIds,
            showColumnBadge = showColumnToastBadge,
            sharedTransitionScope = sharedTransitionLayout,
            animatedVisibilityScope = animatedContentScope,
            onColumnCountChanged = onColumnCountChangeStable,
            onBackToCamera = onBackToCameraStable,
            onToggleSelectionMode = onToggleSelectionStable,
            onSelectAllOrClear = onSelectAllStable,
            onUpdateSelection = onSelectionChangeStable,
            onOpenItem = onItemTapStable,
            onLongPressItem = onItemLongPressStable,
            onShareSelected = onShareSelectedStable,
            onCopySelectedCoordinates = onCopySelectedStable,
            onDeleteSelected = onDeleteSelectedStable,
        )
    }
}

/**
 * The viewer's page index goes straight to the view model without checking it against the list.
 */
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
    // Only the id is forwarded; the view model looks the inspection up by it.
    viewModel.deleteInspection(entity.id)
}

private fun updateInspectionNote(viewModel: InspectionViewModel, id: Long, note: String) {
    // Note edits from the viewer are saved by id, so they need no entity instance from the list.
    viewModel.updateInspectionNote(id, note)
}

// Grid scaffold that lays out the gallery grid or empty state, the column badge,
// the floating header and the multi-select dock.
@Composable
private fun GalleryGridScaffold(
    items: List<InspectionEntity>,
    columnCount: Int,
    isSelectionMode: Boolean,
    selectedIds: Set<Long>,
    showColumnBadge: Boolean,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    onColumnCountChanged: (Int) -> Unit,
    onBackToCamera: () -> Unit,
    onToggleSelectionMode: () -> Unit,
    onSelectAllOrClear: () -> Unit,
    onUpdateSelection: (Set<Long>) -> Unit,
    onOpenItem: (InspectionEntity) -> Unit,
    onLongPressItem: (InspectionEntity) -> Unit,
    onShareSelected: () -> Unit,
    onCopySelectedCoordinates: () -> Unit,
    onDeleteSelected: () -> Unit
) {
    // Insets are read in dp, so the clearances below add to them directly.
    val statusTopDp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBottomDp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // 74 dp leaves room for the floating header. With a 24 dp status bar the first grid row starts
    // 98 dp from the top, and the column badge sits 8 dp below that.
    val topChromeClearance = statusTopDp + 74.dp
    // The dock only shows in selection mode, so the grid's bottom padding grows to clear it. With
    // a 24 dp navigation bar this gives 112 dp in selection mode and 40 dp otherwise.
    val bottomChromeClearance = if (isSelectionMode) {
        navigationBottomDp + 88.dp
    } else {
        navigationBottomDp + 16.dp
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(GalleryThemeTokens.obsidianBg)
    ) {
        // With no items the pinch grid is not composed at all, so no gesture handlers or tile
        // bounds exist until a capture arrives.
        if (items.isEmpty()) {
            GalleryEmptyState(
                onOpenCamera = onBackToCamera,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            PinchAndDragMediaGrid(
                items = items,
                columnCount = columnCount,
                isSelectionMode = isSelectionMode,
                selectedIds = selectedIds,
                topChromeClearance = topChromeClearance,
                bottomChromeClearance = bottomChromeClearance,
                sharedTransitionScope = sharedTransitionScope,
                animatedVisibilityScope = animatedVisibilityScope,
                onColumnCountChanged = onColumnCountChanged,
                onUpdateSelection = onUpdateSelection,
                onOpenItem = onOpenItem,
                onLongPressItem = onLongPressItem
            )
        }

        // Column badge, shown while showColumnBadge is set and the grid has items
        AnimatedVisibility(
            visible = showColumnBadge && items.isNotEmpty(),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = topChromeClearance + 8.dp),
            enter = fadeIn(animationSpec = tween(150)) +
                scaleIn(animationSpec = tween(180), initialScale = 0.88f),
            exit = fadeOut(animationSpec = tween(240)) +
                scaleOut(animationSpec = tween(200), targetScale = 0.92f)
        ) {
            // The label follows the columnCount passed in, so it already shows the new count while
            // the fade-in runs.
            FrostedGlassSurface(shape = RoundedCornerShape(18.dp)) {
                Text(
                    text = when (columnCount) {
                        1 -> "1 Column · Full Detail"
                        5 -> "5 Columns · Compact"
                        else -> "3 Columns · Standard"
                    },
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                    color = GalleryThemeTokens.labelPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = spaceGroteskFamily
                )
            }
        }

        // Placed after the grid in the Box, so it draws over the scrolled content; the grid's top
        // padding is what keeps the first row clear of it.
        GalleryFloatingHeader(
            totalCount = items.size,
            isSelectionMode = isSelectionMode,
            selectedCount = selectedIds.size,
            onBack = onBackToCamera,
            onToggleSelectionMode = onToggleSelectionMode,
            onSelectAllOrClear = onSelectAllOrClear,
            modifier = Modifier.align(Alignment.TopCenter)
        )

        // Always composed and told its visibility, so it can run its own show and hide; its count
        // uses the same selectedIds as the header.
        GalleryMultiSelectDock(
            visible = isSelectionMode,
            selectedCount = selectedIds.size,
            onShareSelected = onShareSelected,
            onCopyCoordinatesSelected = onCopySelectedCoordinates,
            onDeleteSelected = onDeleteSelected,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

// One grid tile that shows a media thumbnail with selection, video, and location overlays.
@OptIn(ExperimentalSharedTransitionApi::class, ExperimentalFoundationApi::class)
@Composable
internal fun GallerySquareTile(


    entity: InspectionEntity,
    columnCount: Int,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    onPositioned: (Rect) -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Context builds the Coil request, so it is read here instead of being passed in by the
    // grid.
    val context = LocalContext.current
    // An exact, case-sensitive match; any other media type string is drawn as a photo with no
    // video badge.
    val isVideo = entity.mediaType == "VIDEO"
    
    // Decode size follows the tile size for the current column count
    val decodeSize = when (columnCount) {
        1 -> 900
        3 -> 380
        else -> 220
    }

    with(sharedTransitionScope) {
        // Shrinks the tile slightly while it is selected
        val tileScale by animateFloatAsState(
            targetValue = if (isSelected) 0.91f else 1.0f,
            animationSpec = spring(dampingRatio = 0.78f, stiffness = 1500f),
            label = "tile_select_scale"
        )

        // The key comes from the entity id, so this thumbnail pairs with any element under the
        // same SharedTransitionLayout that uses the same key.
        val tileSharedModifier = Modifier.sharedElement(
            state = rememberSharedContentState(key = "gallery_media_${entity.id}"),
            animatedVisibilityScope = animatedVisibilityScope
        )

        // The outer box keeps its full square size for layout, clicks and the reported bounds,
        // while only the inner box is scaled, so selection does not shift the grid or shrink the
        // touch area.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .then(
                    if (isSelectionMode) {
                        // Bounds are reported only in selection mode, when drag selection needs
                        // them; the rect is in window coordinates and is taken after each layout
                        // pass, so it moves with scrolling.
                        Modifier.onGloballyPositioned { coords ->
                            onPositioned(coords.boundsInWindow())
                        }
                    } else Modifier
                )
                .background(GalleryThemeTokens.elevatedSurface)
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = onLongClick
                )
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = tileScale
                        scaleY = tileScale
                    }
                    .then(
                        if (isSelected) {
                            Modifier.clip(RoundedCornerShape(10.dp))
                        } else Modifier
                    )
            ) {
                // With a blank path no image or shared element is composed, and only the elevated
                // surface colour shows.
                if (entity.watermarkedPath.isNotBlank()) {
                    // Rebuilt only when the path or the decode size changes. Going from 3 to 5
                    // columns moves from 380 to 220 and builds a new request; 5 to 1 moves to 900.
                    val request = remember(entity.watermarkedPath, decodeSize) {
                        ImageRequest.Builder(context)
                            .data(File(entity.watermarkedPath))
                            .size(decodeSize)
                            .precision(Precision.INEXACT)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .crossfade(100)
                            .build()
                    }
                    
                    AsyncImage(
                        model = request,
                        contentDescription = entity.address.takeIf { it.isNotBlank() } ?: "Captured GPS Media",
                        modifier = tileSharedModifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                // Tinted overlay with border on a selected tile
                if (isSelected) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(GalleryThemeTokens.iosBlue.copy(alpha = 0.24f))
                            .border(2.dp, GalleryThemeTokens.iosBlue, RoundedCornerShape(10.dp))
                    )
                }

                // Location and date caption, shown only in the single-column layout
                if (columnCount == 1) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.BottomCenter)
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color(0xCC050507)
                                    )
                                )
                            )
                            .padding(horizontal = 16.dp, vertical = 14.dp)
                    ) {
                        Column {
                            // Falls back to the date when the address is blank or is still the
                            // "Locating..." placeholder, so the title is never empty.
                            val primaryTitle = entity.address.takeIf { it.isNotBlank() && it != "Locating..." } ?: formatGalleryDate(entity.timestamp)
                            Text(
                                text = primaryTitle,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = spaceGroteskFamily,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Default.LocationOn,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = GalleryThemeTokens.iosBlue
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                // Coordinates and date share a single line and are cut with an
                                // ellipsis rather than wrapping onto a third line.
                                Text(
                                    text = formatShortCoordinates(entity.latitude, entity.longitude) + " · " + formatGalleryDate(entity.timestamp),
                                    color = GalleryThemeTokens.labelSecondary,
                                    fontSize = 11.sp,
                                    fontFamily = robotoMonoFamily,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }

                // Video duration badge; the five-column grid shows only a play icon
                if (isVideo && columnCount != 5) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(6.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xA6050507))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = Color.White
                        )
                        Spacer(modifier = Modifier.width(2.dp))
                        Text(
                            text = formatGalleryDuration(entity.durationSeconds),
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = robotoMonoFamily
                        )
                    }
                } else if (isVideo) {
                    // This one carries the "Video" description, because the compact icon is all a
                    // 5-column tile shows.
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Video",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(3.dp)
                            .size(14.dp),
                        tint = Color.White
                    )
                }

                // Selection circle in the bottom right corner while selection mode is on
                if (isSelectionMode) {
                    // Drawn last, so the selection circle sits on top of the video badge, which
                    // also aligns to BottomEnd.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(if (columnCount == 5) 4.dp else 7.dp)
                            .size(if (columnCount == 5) 18.dp else 23.dp)
                            .clip(CircleShape)
                            .background(
                                if (isSelected) GalleryThemeTokens.iosBlue else Color(0x66050507)
                            )
                            .border(1.5.dp, Color.White, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // An unselected circle stays empty over a translucent dark fill; only a
                        // selected one gets the check.
                        if (isSelected) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = "Selected",
                                modifier = Modifier.size(if (columnCount == 5) 12.dp else 14.dp),
                                tint = Color.White
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shown in place of the grid when there are no items; the only action it offers is a way back to
 * the camera.
 */
@Composable
private fun GalleryEmptyState(
    onOpenCamera: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FrostedGlassSurface(
            modifier = Modifier.size(82.dp),
            shape = CircleShape
        ) {
            Icon(
                imageVector = Icons.Rounded.PhotoLibrary,
                contentDescription = null,
                modifier = Modifier.padding(22.dp),
                tint = GalleryThemeTokens.labelSecondary
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "Your Gallery Is Empty",
            fontFamily = spaceGroteskFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
            color = GalleryThemeTokens.labelPrimary
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Capture geotagged photos and videos in indiGPS to view them here.",
            fontFamily = spaceGroteskFamily,
            fontSize = 13.sp,
            color = GalleryThemeTokens.labelSecondary,
            textAlign = TextAlign.Center,
            lineHeight = 19.sp
        )
        Spacer(Modifier.height(22.dp))
        // onOpenCamera is the scaffold's onBackToCamera, so this button does the same as the
        // header's back action.
        Button(
            onClick = onOpenCamera,
            modifier = Modifier
                .height(48.dp)
                .testTag("gallery_empty_open_camera"),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GalleryThemeTokens.iosBlue)
        ) {
            Text(
                "Open Camera",
                fontFamily = spaceGroteskFamily,
                fontWeight = FontWeight.Bold,
                color = Color.White
            )
        }
    }
}

// Callbacks the gallery screen uses for grid sizing, selection, sharing, copying, deleting
// and opening entities. The state helpers they call are declared elsewhere in the screen:
//   fun gridColumnCount(columnCount: MutableIntState): Int
//   fun setGridColumnCount(columnCount: MutableIntState, value: Int)
//   fun isSelectionMode(isSelectionMode: MutableState<Boolean>): Boolean
//   fun setSelectionMode(isSelectionMode: MutableState<Boolean>, value: Boolean)
//   fun selectedIds(selectedIds: MutableState<Set<Long>>): Set<Long>
//   fun setSelectedIds(selectedIds: MutableState<Set<Long>>, ids: Set<Long>)
//   fun setContextMenuEntity(contextMenuEntity: MutableState<InspectionEntity?>, entity: InspectionEntity?)
//   fun setHasUserResizedGrid(hasUserResizedGrid: MutableState<Boolean>, value: Boolean)
fun onGridColumnsChanged(
    haptic: HapticFeedback,
    columnCount: MutableIntState,
    hasUserResizedGrid: MutableState<Boolean>,
    nextCols: Int
) {
    // Only a real change does anything: pinching back to the current count leaves the flag unset,
    // plays no haptic and does not restart the badge effect.
    if (nextCols != gridColumnCount(columnCount)) {
        // Set in the same handler as the count, so the flag is already true when
        // LaunchedEffect(columnCount) runs for the new count and the badge shows.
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
    // The holder is read again after the write, so the check sees the new mode: turning selection
    // off empties the set, turning it on keeps whatever was in it.
    setSelectionMode(isSelectionMode, !isSelectionMode(isSelectionMode))
    if (!isSelectionMode(isSelectionMode)) {
        setSelectedIds(selectedIds, emptySet())
    }
}

fun toggleSelectAll(
    items: List<InspectionEntity>,
    selectedIds: MutableState<Set<Long>>
) {
    // Compares sizes only. With 4 items and 4 ids selected it clears; with 3 selected it selects
    // all 4. This relies on the pruning effect keeping the selection a subset of the items.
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
    // An id not found in the list gives -1, which is raised to 0, so the viewer then opens on the
    // first item.
    val idx = items.indexOfFirst { it.id == entity.id }.coerceAtLeast(0)
    viewModel.setGalleryDetailOpen(true, idx)
}

fun onItemLongPress(
    haptic: HapticFeedback,
    contextMenuEntity: MutableState<InspectionEntity?>,
    entity: InspectionEntity
) {
    // The haptic plays before the menu entity is set, so the feedback comes with the press and not
    // after the menu shows.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    setContextMenuEntity(contextMenuEntity, entity)
}

fun shareSelected(
    items: List<InspectionEntity>,
    viewModel: InspectionViewModel,
    context: Context,
    selectedIds: MutableState<Set<Long>>
) {
    // Filtering the list keeps the grid's order instead of the selection's, and any id no longer
    // in items is dropped.
    viewModel.shareMultipleMediaEntities(context, items.filter { selectedIds(selectedIds).contains(it.id) })
}

fun copySelectedCoordinates(
    items: List<InspectionEntity>,
    viewModel: InspectionViewModel,
    context: Context,
    selectedIds: MutableState<Set<Long>>
) {
    // Same filtering as shareSelected, so the copied coordinates follow grid order and skip ids
    // that are no longer listed.
    viewModel.copyMultipleCoordinates(context, items.filter { selectedIds(selectedIds).contains(it.id) })
}

fun deleteSelected(
    viewModel: InspectionViewModel,
    selectedIds: MutableState<Set<Long>>,
    isSelectionMode: MutableState<Boolean>
) {
    // The set is immutable, so the reference kept here still holds the ids after the holder is
    // reset to an empty set on the next lines.
    val toDelete = selectedIds(selectedIds)
    // The UI leaves selection mode and drops the selection before the view model is asked to
    // delete, so the dock and checks go away at once.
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
    // Adds to any existing selection; a long press on an already selected tile leaves the set
    // unchanged, since set addition ignores duplicates.
    setSelectedIds(selectedIds, selectedIds(selectedIds) + entity.id)
}

fun openPhotoEditorFor(viewModel: InspectionViewModel, entity: InspectionEntity) {
    viewModel.openPhotoEditor(entity)
}

fun deleteEntity(viewModel: InspectionViewModel, entity: InspectionEntity) {
    // The same single delete as the viewer's, reached from the context menu.
    viewModel.deleteInspection(entity.id)
}

/**
 * The pinch scale is a plain float holder; animatedGridScale below follows it with a default
 * animation.
 */
private fun pinchVisualScale(pinchVisualScale: MutableFloatState): Float {
    return pinchVisualScale.floatValue
}

internal fun setPinchVisualScale(pinchVisualScale: MutableFloatState, scale: Float) {
    pinchVisualScale.floatValue = scale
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

/**
 * Height in pixels as measured by onGridCoordinatesChanged; it stays 0 until the grid has been
 * laid out once.
 */
internal fun gridHeightPx(gridHeightPx: MutableFloatState): Float {
    return gridHeightPx.floatValue
}

private fun setGridHeightPx(gridHeightPx: MutableFloatState, heightPx: Float) {
    gridHeightPx.floatValue = heightPx
}

/** Finds which tile bounds contain [rootPoint] (root coordinate space). */
internal fun findTileIdAtRoot(tileBoundsMap: HashMap<Long, Rect>, rootPoint: Offset): Long? =
    tileBoundsMap.entries
        .firstOrNull { (_, rect) -> rect.contains(rootPoint) }
        ?.key

/**
 * Runs after each layout of the grid, so the stored origin and height follow rotation and inset
 * changes; both holders go to DragSelectGesture.
 */
internal fun onGridCoordinatesChanged(
    gridRootOrigin: MutableState<Offset>,
    gridHeightPx: MutableFloatState,
    coords: LayoutCoordinates
) {
    setGridRootOrigin(gridRootOrigin, coords.positionInRoot())
    setGridHeightPx(gridHeightPx, coords.size.height.toFloat())
}

/**
 * Called from the graphicsLayer block, so reading the animated value there redraws only the layer
 * on each animation frame, without recomposing the grid.
 */
internal fun applyGridScale(
    animatedGridScale: State<Float>,
    graphicsLayer: GraphicsLayerScope
) {
    graphicsLayer.scaleX = animatedGridScale(animatedGridScale)
    graphicsLayer.scaleY = animatedGridScale(animatedGridScale)
}


/**
 * The captures grid: [columnCount] square tiles a row, one per inspection, keyed by its id. Two
 * fingers pinch between 5, 3 and 1 columns; in selection mode a sideways drag selects or clears
 * the tiles it crosses, scrolling when it nears an edge.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
private fun PinchAndDragMediaGrid(
    items: List<InspectionEntity>,
    columnCount: Int,
    isSelectionMode: Boolean,
    selectedIds: Set<Long>,
    topChromeClearance: Dp,
    bottomChromeClearance: Dp,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    onColumnCountChanged: (Int) -> Unit,
    onUpdateSelection: (Set<Long>) -> Unit,
    onOpenItem: (InspectionEntity) -> Unit,
    onLongPressItem: (InspectionEntity) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val gridState = rememberLazyGridState()
    // The edge-scroll zone is 72 dp converted to pixels; at a density of 2.75 that is 198 px.
    val edgeScrollZonePx = with(LocalDensity.current) { 72.dp.toPx() }
    // The gesture loops outlive a composition, so they read the current count and selection
    // through these holders.
    val currentColumnState = remember { mutableIntStateOf(columnCount) }.apply { intValue = columnCount }
    // Written on every recomposition, so the drag gesture built by DragSelectGesture sees the
    // latest selection even though the instance outlives many compositions.
    val currentSelectionState = remember { mutableStateOf(selectedIds) }.apply { value = selectedIds }
    // The pinch handler writes this raw scale; the grid then eases towards it through
    // animateFloatAsState instead of jumping.
    val pinchVisualScale = remember { mutableFloatStateOf(1f) }
    val animatedGridScale = animateFloatAsState(pinchVisualScale.floatValue, label = "grid_pinch_scale")
    val gridRootOrigin = remember { mutableStateOf(Offset.Zero) }
    val gridHeightPx = remember { mutableFloatStateOf(0f) }
    // A plain HashMap, not snapshot state: the tiles write into it without causing recomposition,
    // and the drag gesture reads it when needed.
    val tileBoundsMap = remember { HashMap<Long, Rect>() }
    // A new DragSelectGesture is built only when the selection callback, haptic or zone size
    // changes; a new instance also changes the key of the drag pointerInput below and restarts it.
    val dragSelect = remember(onUpdateSelection, haptic, edgeScrollZonePx) {
        DragSelectGesture(
            currentSelectionState, onUpdateSelection, haptic, edgeScrollZonePx, scope,
            gridRootOrigin, tileBoundsMap, gridHeightPx, gridState
        )
    }

    // Fixed columns follow columnCount, so a committed pinch rebuilds the rows while the item keys
    // keep each tile's state.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columnCount),
        state = gridState,
        contentPadding = PaddingValues(top = topChromeClearance, bottom = bottomChromeClearance),
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { onGridCoordinatesChanged(gridRootOrigin, gridHeightPx, it) }
            .graphicsLayer { applyGridScale(animatedGridScale, this) }
            .pointerInput(onColumnCountChanged) {
                awaitEachGesture { handlePinchGesture(currentColumnState, onColumnCountChanged, pinchVisualScale) }
            }
            .pointerInput(isSelectionMode, dragSelect) {
                if (isSelectionMode) awaitEachGesture(dragSelect.gesture)
            }
            .testTag("gallery_grid")
    ) {
        // Keys come from the inspection ids, so after a deletion or reorder each tile keeps its
        // remembered request and scale animation instead of inheriting a neighbour's.
        items(
            count = items.size,
            key = IndexedItemKey({ _, item -> item.id }, items),
            contentType = IndexedItemContentType(items)
        ) { index ->
            PinchAndDragMediaGridItemContent(
                items, selectedIds, columnCount, isSelectionMode, sharedTransitionScope,
                animatedVisibilityScope, tileBoundsMap, haptic, onUpdateSelection, onOpenItem, onLongPressItem
            )(this, index)
        }
    }
}
