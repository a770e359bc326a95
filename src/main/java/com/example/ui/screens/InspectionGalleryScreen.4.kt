package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.db.InspectionEntity
import com.example.ui.components.FrostedGlassSurface
import com.example.ui.components.GalleryFloatingHeader
import com.example.ui.components.GalleryMultiSelectDock
import com.example.ui.components.GalleryThemeTokens
import com.example.ui.theme.spaceGroteskFamily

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
    // The insets are read on every composition, so the clearances follow changes in the system
    // bars.
    val statusTopDp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBottomDp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The grid is padded by this value so its first row starts below the floating header. The
    // badge sits 8dp lower still. With a 24dp status bar this comes to 98dp.
    val topChromeClearance = statusTopDp + 74.dp
    // The dock needs 88dp above the navigation bar, but without it 16dp is enough. With a 24dp bar
    // that is 112dp in selection mode and 40dp otherwise. If the dock grows, raise this value or
    // the last grid row ends up under it.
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
        // An empty list shows the empty state instead of the grid. The badge stays hidden in that
        // case even if showColumnBadge is set.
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
            FrostedGlassSurface(shape = RoundedCornerShape(18.dp)) {
                Text(
                    text = when (columnCount) {
                        // Only 1 and 5 get their own label. Every other count, including
                        // unexpected ones such as 2 or 4, is labelled as 3 columns.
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

        // The header and dock are declared after the grid and badge, so the Box draws them on top.
        // Moving them earlier would put the grid content over them.
        GalleryFloatingHeader(
            totalCount = items.size,
            isSelectionMode = isSelectionMode,
            selectedCount = selectedIds.size,
            onBackToCamera = onBackToCamera,
            onToggleSelectionMode = onToggleSelectionMode,
            onSelectAllOrClear = onSelectAllOrClear,
            modifier = Modifier.align(Alignment.TopCenter)
        )

        GalleryMultiSelectDock(
            isSelectionMode = isSelectionMode,
            selectedCount = selectedIds.size,
            onShareSelected = onShareSelected,
            onCopySelectedCoordinates = onCopySelectedCoordinates,
            onDeleteSelected = onDeleteSelected,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}
