/*
 * Shows a list of inspection media in a full-screen horizontal pager with zoom, video playback, a
 * vertical drag that either dismisses the viewer or reveals a metadata sheet, and overlay actions
 * that are passed to caller callbacks. GalleryFullScreenViewer holds all viewer state in
 * remembered Compose state: chrome visibility, sheet and note-editor visibility, the playing video
 * id with its bound VideoView and MediaController, zoom, pan, and the animated vertical drag
 * offset. Each page receives that state through FullScreenGalleryItemContent and writes changes
 * back through its callbacks. A page-change effect resets zoom, pan, playback and drag, so every
 * page starts in the same state. Overlays and actions always target the pager's current page,
 * while toggleWindowChrome switches the activity's fullscreen flag alongside chrome and playback
 * changes.
 */
package com.example.ui.components

import android.content.Context
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.db.InspectionEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Renders the viewer over its whole container. items and initialIndex choose the pages, and the
 * two transition scopes are passed through to each page. Every user action is reported through a
 * callback that receives the affected InspectionEntity, or, for notes, its id and the new text.
 * onPageChanged fires for the initial page as well as for every later page change.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalSharedTransitionApi::class)
@Composable
fun GalleryFullScreenViewer(
    items: List<InspectionEntity>,
    initialIndex: Int,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    onPageChanged: (Int) -> Unit,
    onDismiss: () -> Unit,
    onEdit: (InspectionEntity) -> Unit,
    onShare: (InspectionEntity) -> Unit,
    onCopyCoordinates: (InspectionEntity) -> Unit,
    onOpenAiAudit: (InspectionEntity) -> Unit,
    onDelete: (InspectionEntity) -> Unit,
    onSaveNote: (Long, String) -> Unit
) {
    // An empty list dismisses on the first frame and renders nothing. Returning here is required
    // because coerceIn(0, items.lastIndex) below would throw when lastIndex is -1.
    if (items.isEmpty()) {
        LaunchedEffect(Unit) { onDismiss() }
        return
    }

    // Clamps the requested start page into range. For example, initialIndex 7 with 5 items opens
    // page 4, and -1 opens page 0.
    val safeInitialIndex = initialIndex.coerceIn(0, items.lastIndex)
    val pagerState = rememberPagerState(
        initialPage = safeInitialIndex,
        pageCount = { items.size }
    )
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()

    // showChrome tracks whether the overlays and system bars should be visible. Taps on the media
    // flip it, and starting a video sets it to false.
    var showChrome by remember { mutableStateOf(true) }
    var showExifSheet by remember { mutableStateOf(false) }
    // playingVideoId is the id of the item whose video is playing, or null. activeVideoView and
    // activeMediaController are the views the playing page registered through onBindVideo; they
    // are kept here so playback can be stopped from outside that page.
    var playingVideoId by remember { mutableStateOf<Long?>(null) }
    var activeVideoView by remember { mutableStateOf<VideoView?>(null) }
    var activeMediaController by remember { mutableStateOf<MediaController?>(null) }
    // editingNoteFor holds the entity whose note dialog is open. It is captured when editing
    // starts, so the dialog keeps targeting that entity even if currentItem later changes.
    var editingNoteFor by remember { mutableStateOf<InspectionEntity?>(null) }
    // zoomScale is the target zoom, where 1f means unzoomed. The value actually drawn is
    // animatedZoom, which springs toward this target.
    var zoomScale by remember { mutableFloatStateOf(1f) }
    var panOffset by remember { mutableStateOf(Offset.Zero) }
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    // Vertical drag offset in pixels. Positive values pull the media down toward dismissal, and
    // negative values pull it up toward the metadata sheet. It is an Animatable so that a release
    // can spring back or fling out.
    val verticalDragOffset = remember { Animatable(0f) }

    // Stops the bound video and clears the playback state.
    fun stopActiveVideoPlayback() {
        // Hides the controller before stopping playback. Nulling the references afterwards makes
        // repeated calls no-ops until a page binds new views.
        activeMediaController?.hide()
        activeVideoView?.stopPlayback()
        activeMediaController = null
        activeVideoView = null
        playingVideoId = null
    }

    // Falls back to the first item if the pager's current page has no matching index. The
    // overlays, actions and metadata sheet all act on this item.
    val currentItem = items.getOrNull(pagerState.currentPage) ?: items.first()

    // Runs on the first composition and after every page change. It reports the page, resets zoom
    // and pan so the new page starts unzoomed, stops any video from the previous page, and snaps
    // the drag offset back without animation.
    LaunchedEffect(pagerState.currentPage) {
        onPageChanged(pagerState.currentPage)
        zoomScale = 1f
        panOffset = Offset.Zero
        stopActiveVideoPlayback()
        verticalDragOffset.snapTo(0f)
    }

    // Back presses unwind one layer at a time in this order: note dialog, metadata sheet, playing
    // video, zoom. Only when none of these is active does back dismiss the viewer.
    BackHandler {
        when {
            editingNoteFor != null -> editingNoteFor = null
            showExifSheet -> showExifSheet = false
            playingVideoId != null -> stopActiveVideoPlayback()
            zoomScale > 1f -> {
                zoomScale = 1f
                panOffset = Offset.Zero
            }
            else -> onDismiss()
        }
    }

    // Converts the thresholds to pixels so the gesture math uses the same unit as dragAmount.
    val dismissThresholdPx = with(density) { 130.dp.toPx() }
    val videoDismissThresholdPx = with(density) { 100.dp.toPx() }
    val exifRevealThresholdPx = with(density) { 68.dp.toPx() }
    // Progress is the downward drag divided by 1.9 times the dismiss threshold, clamped to 0..1;
    // upward drags give 0. At density 2 the threshold is 260px, so a 247px drag gives progress
    // 0.5, backdrop alpha 1 - 0.5*0.85 = 0.575 and media scale 1 - 0.5*0.22 = 0.89. At full
    // progress, alpha is 0.15 and scale is 0.78.
    val dragDownProgress = (verticalDragOffset.value / (dismissThresholdPx * 1.9f)).coerceIn(0f, 1f)
    val backdropAlpha = (1f - dragDownProgress * 0.85f).coerceIn(0.12f, 1f)
    val mediaDismissScale = (1f - dragDownProgress * 0.22f).coerceIn(0.76f, 1f)
    // Springs the drawn zoom toward zoomScale, so resets from the page-change effect or a back
    // press animate instead of jumping.
    val animatedZoom by animateFloatAsState(
        targetValue = zoomScale,
        animationSpec = androidx.compose.animation.core.spring(dampingRatio = 0.86f, stiffness = 400f),
        label = "viewer_zoom_scale"
    )

    // The backdrop fades as the media is dragged down. The container's measured size is stored in
    // containerSize, which is a key of the drag detector, so the detector restarts after a resize.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(GalleryThemeTokens.obsidianBg.copy(alpha = backdropAlpha))
            .onSizeChanged { containerSize = it }
            .testTag("gallery_fullscreen_viewer")
    ) {
        // Horizontal swipes are allowed only when zoom is at most 1.05, no sheet is open, no video
        // is playing and the drag offset is exactly 0. This keeps paging from competing with pan,
        // playback or the vertical gesture.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = zoomScale <= 1.05f && !showExifSheet && playingVideoId == null && verticalDragOffset.value == 0f
        ) { page ->
            val item = items.getOrNull(page)
            // Pages whose index no longer maps to an item render nothing.
            if (item != null) {
                // The vertical drag detector is rebuilt whenever any key changes, so the
                // early-return check below always sees the current zoom, playback and sheet state.
                val verticalGesture = Modifier
                    .fillMaxSize()
                    .pointerInput(
                        item.id,
                        zoomScale,
                        playingVideoId,
                        showExifSheet,
                        containerSize,
                        dismissThresholdPx,
                        videoDismissThresholdPx,
                        exifRevealThresholdPx
                    ) {
                        // While zoomed past 1.05, playing a video or showing the sheet, no drag
                        // detector runs, and drags are left to the page content.
                        if (zoomScale > 1.05f || playingVideoId != null || showExifSheet) return@pointerInput
                        detectDragGestures(
                            onDragStart = {
                                coroutineScope.launch {
                                    // Stops any running spring or fling, so a new drag continues
                                    // from the media's current position instead of fighting the
                                    // animation.
                                    verticalDragOffset.stop()
                                }
                            },
                            onDrag = { change, dragAmount ->
                                val isVerticalGesture = kotlin.math.abs(dragAmount.y) > kotlin.math.abs(dragAmount.x) &&
                                    kotlin.math.abs(dragAmount.y) > 1.6f
                                if (!isVerticalGesture) return@detectDragGestures
                                change.consume()
                                val nextOffset = verticalDragOffset.value + dragAmount.y
                                val dismissThreshold = if (playingVideoId != null) {
                                    // Only events whose vertical delta exceeds both the horizontal
                                    // delta and 1.6px reach this point. For example, a delta of
                                    // (0.5, 3) passes, while (4, 3) is left unconsumed for the
                                    // pager. The shorter video threshold applies while a video is
                                    // playing.
                                    videoDismissThresholdPx
                                } else {
                                    dismissThresholdPx
                                }
                                val clamped = if (item.isVideo) {
                                    // Videos can only be pulled down, at most 1.35 times the
                                    // threshold, so they never reveal the sheet.
                                    nextOffset.coerceIn(0f, dismissThreshold * 1.35f)
                                } else {
                                    // Images range from -1.5 times the reveal threshold (about
                                    // -102dp) up to 1.9 times the dismiss threshold (247dp with
                                    // the 130dp value).
                                    nextOffset.coerceIn(-exifRevealThresholdPx * 1.5f, dismissThreshold * 1.9f)
                                }
                                coroutineScope.launch {
                                    // onDrag is not a suspend block, so the snap is launched on
                                    // the composition scope. Snapping without animation keeps the
                                    // media under the finger.
                                    verticalDragOffset.snapTo(clamped)
                                }
                            },
                            onDragEnd = {
                                coroutineScope.launch {
                                    // Decides based on the offset at release: far enough up opens
                                    // the sheet, far enough down dismisses, and anything else
                                    // springs back. With the 130dp threshold, a release at 140dp
                                    // dismisses and a release at 120dp returns to 0.
                                    val currentOffset = verticalDragOffset.value
                                    val dismissThreshold = if (playingVideoId != null) {
                                        videoDismissThresholdPx
                                    } else {
                                        dismissThresholdPx
                                    }
                                    when {
                                        // The upward reveal applies only to images. With the 68dp
                                        // threshold, a release at -80dp opens the sheet, while
                                        // -50dp springs back.
                                        !item.isVideo && currentOffset < -exifRevealThresholdPx -> {
                                            // The media settles back to 0 before the sheet is
                                            // shown, so the sheet appears over an unshifted page.
                                            verticalDragOffset.animateTo(
                                                0f,
                                                spring(dampingRatio = Spring.DampingRatioLowBouncy)
                                            )
                                            showExifSheet = true
                                            playingVideoId = null
                                            // Clears the fullscreen flag so the status bar returns
                                            // while the sheet is open.
                                            toggleWindowChrome(context, true)
                                        }

                                        // A downward release past the threshold dismisses the
                                        // viewer. A playing video is paused first and its id
                                        // cleared, so the window flag is restored before the
                                        // viewer goes away.
                                        currentOffset > dismissThreshold -> {
                                            if (playingVideoId != null) {
                                                activeMediaController?.pause()
                                                playingVideoId = null
                                                toggleWindowChrome(context, true)
                                            }
                                            // A haptic tick confirms the dismissal. The media is
                                            // then flung to 1.8 times the threshold over 135ms,
                                            // and onDismiss is called only after that animation
                                            // completes.
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            verticalDragOffset.animateTo(
                                                dismissThreshold * 1.8f,
                                                tween(135, easing = FastOutLinearInEasing)
                                            )
                                            onDismiss()
                                        }

                                        else -> verticalDragOffset.animateTo(
                                            0f,
                                            spring(dampingRatio = Spring.DampingRatioNoBouncy)
                                        )
                                    }
                                }
                            },
                            onDragCancel = {
                                coroutineScope.launch { verticalDragOffset.animateTo(0f, spring()) }
                            }
                        )
                    }

                // Each page receives the shared state and reports zoom, pan, chrome and playback
                // changes through its callbacks. isVideoPlaying is true only for the page whose id
                // matches playingVideoId, and the drag modifier built above is passed in as the
                // page's modifier.
                FullScreenGalleryItemContent(
                    item = item,
                    currentPage = page,
                    pagerState = pagerState,
                    verticalDragOffset = verticalDragOffset.value,
                    mediaDismissScale = mediaDismissScale,
                    sharedTransitionScope = sharedTransitionScope,
                    animatedVisibilityScope = animatedVisibilityScope,
                    zoomScale = animatedZoom,
                    zoomOffset = panOffset,
                    onZoomScaleChange = { zoomScale = it },
                    onZoomOffsetChange = { panOffset = it },
                    onToggleChrome = {
                        val next = !showChrome
                        showChrome = next
                        toggleWindowChrome(context, next)
                    },
                    onDismiss = onDismiss,
                    onOpenExif = {
                        showExifSheet = true
                        playingVideoId = null
                        toggleWindowChrome(context, true)
                    },
                    isVideoPlaying = playingVideoId == item.id,
                    playVideo = {
                        if (zoomScale <= 1.05f) {
                            // Playback toggles only while zoom is at most 1.05. Tapping the
                            // playing item pauses it through the bound controller and restores the
                            // status bar.
                            if (playingVideoId == item.id) {
                                activeMediaController?.pause()
                                playingVideoId = null
                                toggleWindowChrome(context, true)
                            } else {
                                // Starting a video hides the chrome and the status bar. Through
                                // the playingVideoId checks above, it also disables paging and the
                                // drag detector.
                                playingVideoId = item.id
                                showChrome = false
                                toggleWindowChrome(context, false)
                            }
                        }
                    },
                    onBindVideo = { videoView, mediaController ->
                        activeVideoView = videoView
                        activeMediaController = mediaController
                    },
                    modifier = verticalGesture
                )
            }
        }

        // Top overlay
        AnimatedVisibility(
            visible = showChrome && dragDownProgress < 0.25f && playingVideoId == null && !showExifSheet,
            enter = fadeIn(animationSpec = tween(180)) + slideInVertically(
                animationSpec = tween(200),
                initialOffsetY = { -it / 5 }
            ),
            exit = fadeOut(animationSpec = tween(140)) + slideOutVertically(
                animationSpec = tween(160),
                targetOffsetY = { -it / 5 }
            ),
            modifier = Modifier.align(Alignment.TopCenter)
        ) {
            // The header shows the current item's event name on one ellipsized line and its
            // capture time below it. The header and the bottom deck share one visibility rule:
            // they hide once drag progress reaches 0.25 (about 123px at density 2), while a video
            // plays, or while the sheet is open.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                            listOf(
                                androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.82f),
                                androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.28f),
                                androidx.compose.ui.graphics.Color.Transparent
                            )
                        )
                    )
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Weight 1 gives the text column the leftover width, so the two buttons keep their
                // natural size.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = currentItem.eventName,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp
                        ),
                        color = androidx.compose.ui.graphics.Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = formatTimestamp(currentItem.capturedAt),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.74f)
                    )
                }

                // Opens the metadata sheet, which also hides this header and the deck through
                // their shared visibility rule.
                IconButton(
                    onClick = { showExifSheet = true },
                    modifier = Modifier.testTag("gallery_info_btn")
                ) {
                    Icon(
                        Icons.Default.Info,
                        contentDescription = "Detalhes",
                        tint = androidx.compose.ui.graphics.Color.White
                    )
                }

                // Closes the viewer immediately, without the fling animation used by the drag
                // gesture.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("gallery_close_btn")
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Fechar",
                        tint = androidx.compose.ui.graphics.Color.White
                    )
                }
            }
        }

        // Bottom action deck
        AnimatedVisibility(
            visible = showChrome && dragDownProgress < 0.25f && playingVideoId == null && !showExifSheet,
            enter = fadeIn(animationSpec = tween(180)) + slideInVertically(
                animationSpec = tween(220),
                initialOffsetY = { it / 5 }
            ),
            exit = fadeOut(animationSpec = tween(140)) + slideOutVertically(
                animationSpec = tween(160),
                targetOffsetY = { it / 5 }
            ),
            modifier = Modifier.align(Alignment.BottomCenter)
        ) {
            // The bottom deck shows a caption line above a rounded row of actions. Each action
            // receives currentItem as it is at the moment of the tap.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                            listOf(
                                androidx.compose.ui.graphics.Color.Transparent,
                                androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.22f),
                                androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.8f)
                            )
                        )
                    )
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The caption falls back from categoria to fase, then to a fixed label when both
                // are null.
                Text(
                    text = currentItem.categoria ?: currentItem.fase ?: "Mídia de campo",
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 11.sp
                    ),
                    color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.9f),
                    modifier = Modifier.padding(horizontal = 8.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // The clip and the border use the same 26dp shape, so the background and the
                // outline follow the same rounded edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(26.dp))
                        .background(androidx.compose.ui.graphics.Color(0xFF101010).copy(alpha = 0.82f))
                        .border(
                            width = 1.dp,
                            color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.12f),
                            shape = RoundedCornerShape(26.dp)
                        )
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    GalleryViewerActionButton(
                        icon = Icons.Default.Info,
                        label = "Detalhes",
                        onClick = { showExifSheet = true },
                        testTag = "gallery_details_btn"
                    )
                    GalleryViewerActionButton(
                        icon = Icons.Default.Share,
                        label = "Compartilhar",
                        onClick = { onShare(currentItem) },
                        testTag = "gallery_share_btn"
                    )
                    GalleryViewerActionButton(
                        icon = Icons.Default.Edit,
                        label = "Editar",
                        onClick = { onEdit(currentItem) },
                        testTag = "gallery_edit_btn"
                    )
                    GalleryViewerActionButton(
                        icon = Icons.Default.Analytics,
                        label = "IA",
                        onClick = { onOpenAiAudit(currentItem) },
                        testTag = "gallery_ai_btn"
                    )
                    // Delete only calls onDelete with the item; this viewer never changes items
                    // itself.
                    GalleryViewerActionButton(
                        icon = Icons.Default.Delete,
                        label = "Excluir",
                        onClick = { onDelete(currentItem) },
                        testTag = "gallery_delete_btn",
                        tint = androidx.compose.ui.graphics.Color(0xFFFFB4AB)
                    )
                }
            }
        }

        AnimatedVisibility(
            visible = showExifSheet,
            enter = fadeIn(animationSpec = tween(180)),
            exit = fadeOut(animationSpec = tween(160))
        ) {
            // A dimmed full-screen backdrop sits behind the sheet, and tapping it closes the
            // sheet. It is declared before the sheet, so the sheet draws on top of it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.34f))
                    .testTag("gallery_exif_backdrop")
                    .clickableNoRipple { showExifSheet = false }
            )
        }

        // The sheet springs up from 220px below its resting place once its measured height is
        // positive, and from 0 otherwise. On exit it slides down by its full height.
        AnimatedVisibility(
            visible = showExifSheet,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(
                animationSpec = spring(dampingRatio = 0.86f, stiffness = 400f),
                initialOffsetY = { if (it > 0) 220 else 0 }
            ) + fadeIn(animationSpec = tween(180)),
            exit = slideOutVertically(
                animationSpec = tween(220),
                targetOffsetY = { it }
            ) + fadeOut(animationSpec = tween(160))
        ) {
            // The sheet's actions target currentItem. Its note action opens the editor dialog for
            // that item, which stays open until it is dismissed or saved.
            GalleryExifMetadataSheet(
                entity = currentItem,
                onDismiss = { showExifSheet = false },
                onCopyCoordinates = { onCopyCoordinates(currentItem) },
                onOpenAi = { onOpenAiAudit(currentItem) },
                onEditNote = { editingNoteFor = currentItem },
                modifier = Modifier.testTag("gallery_exif_sheet")
            )
        }

        (editingNoteFor)?.let { noteTarget ->
            GalleryNoteEditorDialog(
                entity = noteTarget,
                onDismiss = { editingNoteFor = null },
                onSave = { note ->
                    onSaveNote(noteTarget.id, note)
                    editingNoteFor = null
                }
            )
        }
    }
}

/**
 * Draws an icon over a short label, at least 72dp wide. The label also serves as the icon's
 * contentDescription, and tint colors both the icon and the text.
 */
@Composable
private fun GalleryViewerActionButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    tint: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.White
) {
    // The test tag is placed on the whole tappable cell, so UI tests tap the same area users do.
    Column(
        modifier = modifier
            .widthIn(min = 72.dp)
            .clip(RoundedCornerShape(18.dp))
            .testTag(testTag)
            .clickableNoRipple(onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = tint,
            modifier = Modifier.size(18.dp)
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.SemiBold),
            color = tint,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Toggles fullscreen mode on the hosting activity's window.
private fun toggleWindowChrome(context: Context, show: Boolean) {
    // Only an Activity's window is changed; any other Context leaves the flags as they are.
    // Passing true clears FLAG_FULLSCREEN to bring back the status bar, and passing false adds it.
    if (context is android.app.Activity) {
        if (show) {
            context.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            context.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}

@Composable
private fun formatTimestamp(timestamp: Long): String {
    // The formatter is remembered at each call site, so recompositions reuse it. It prints day,
    // abbreviated month, year and 24-hour time with Brazilian Portuguese month names, in the
    // device's default time zone.
    val formatter = remember { SimpleDateFormat("dd MMM yyyy, HH:mm", Locale("pt", "BR")) }
    // timestamp is read as milliseconds since the epoch, which is what Date(Long) expects.
    return formatter.format(Date(timestamp))
}
