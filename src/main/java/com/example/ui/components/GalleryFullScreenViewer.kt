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
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.util.fastAll
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import com.example.R
import com.example.data.db.InspectionEntity
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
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

    // However the viewer goes (back, close or drag), the status bar a tap or a video hid comes back.
    DisposableEffect(context) {
        onDispose { toggleWindowChrome(context, true) }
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
        animationSpec = spring(dampingRatio = 0.86f, stiffness = 400f),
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
                        // Only vertical drags are detected, so horizontal ones reach the pager.
                        detectVerticalDragGestures(
                            onDragStart = {
                                coroutineScope.launch {
                                    // Stops any running spring or fling, so a new drag continues
                                    // from the media's current position instead of fighting the
                                    // animation.
                                    verticalDragOffset.stop()
                                }
                            },
                            onVerticalDrag = { change, dragAmount ->
                                change.consume()
                                val nextOffset = verticalDragOffset.value + dragAmount
                                val dismissThreshold = if (playingVideoId != null) {
                                    // The shorter video threshold applies while a video is
                                    // playing.
                                    videoDismissThresholdPx
                                } else {
                                    dismissThresholdPx
                                }
                                val clamped = if (item.mediaType == "VIDEO") {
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
                                        item.mediaType != "VIDEO" && currentOffset < -exifRevealThresholdPx -> {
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
                                                activeVideoView?.pause()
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
                                activeVideoView?.pause()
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
                        brush = Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.82f),
                                Color.Black.copy(alpha = 0.28f),
                                Color.Transparent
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
                        text = currentItem.address.takeIf { it.isNotBlank() && it != "Locating..." }
                            ?: formatShortCoordinates(currentItem.latitude, currentItem.longitude),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = 17.sp
                        ),
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = formatTimestamp(currentItem.timestamp),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                        color = Color.White.copy(alpha = 0.74f)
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
                        contentDescription = "Details",
                        tint = Color.White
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
                        contentDescription = "Close",
                        tint = Color.White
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
                        brush = Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.22f),
                                Color.Black.copy(alpha = 0.8f)
                            )
                        )
                    )
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The caption is the site category, or a fixed label while it is blank.
                Text(
                    text = currentItem.siteCategory.ifBlank { "Field media" },
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 11.sp
                    ),
                    color = Color.White.copy(alpha = 0.9f),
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
                        .background(Color(0xFF101010).copy(alpha = 0.82f))
                        .border(
                            width = 1.dp,
                            color = Color.White.copy(alpha = 0.12f),
                            shape = RoundedCornerShape(26.dp)
                        )
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    GalleryViewerActionButton(
                        icon = Icons.Default.Info,
                        label = "Details",
                        onClick = { showExifSheet = true },
                        testTag = "gallery_details_btn"
                    )
                    GalleryViewerActionButton(
                        icon = Icons.Default.Share,
                        label = "Share",
                        onClick = { onShare(currentItem) },
                        testTag = "gallery_share_btn"
                    )
                    // Edit is offered only for a photo, as in the long-press menu.
                    if (currentItem.mediaType == "PHOTO") GalleryViewerActionButton(
                        icon = Icons.Default.Edit,
                        label = "Edit",
                        onClick = { onEdit(currentItem) },
                        testTag = "gallery_edit_btn"
                    )
                    GalleryViewerActionButton(
                        icon = Icons.Default.Analytics,
                        label = "AI Audit",
                        onClick = { onOpenAiAudit(currentItem) },
                        testTag = "gallery_ai_btn"
                    )
                    // Delete only calls onDelete with the item; this viewer never changes items
                    // itself.
                    GalleryViewerActionButton(
                        icon = Icons.Default.Delete,
                        label = "Delete",
                        onClick = { onDelete(currentItem) },
                        testTag = "gallery_delete_btn",
                        tint = Color(0xFFFFB4AB)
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
                    .background(Color.Black.copy(alpha = 0.34f))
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

        editingNoteFor?.let { noteTarget ->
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
    tint: Color = Color.White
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
    // abbreviated month, year and 24-hour time in the device's language and time zone.
    val formatter = remember { SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()) }
    // timestamp is read as milliseconds since the epoch, which is what Date(Long) expects.
    return formatter.format(Date(timestamp))
}

/**
 * One page of the viewer: the photo, or a video's thumbnail with a play button, fitted to the
 * screen and drawn at [zoomScale] and [zoomOffset]; while [isVideoPlaying], the inline player
 * instead, handed to the viewer through [onBindVideo]. The current page follows the viewer's
 * vertical drag. A tap toggles the chrome, a double tap zooms a photo to 2.5x or back, two
 * fingers pinch (1x to 5x) and one finger pans a zoomed photo; the changes go back through the
 * callbacks, since the viewer owns the zoom.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun FullScreenGalleryItemContent(
    item: InspectionEntity,
    currentPage: Int,
    pagerState: PagerState,
    verticalDragOffset: Float,
    mediaDismissScale: Float,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    zoomScale: Float,
    zoomOffset: Offset,
    onZoomScaleChange: (Float) -> Unit,
    onZoomOffsetChange: (Offset) -> Unit,
    onToggleChrome: () -> Unit,
    onDismiss: () -> Unit,
    onOpenExif: () -> Unit,
    isVideoPlaying: Boolean,
    playVideo: () -> Unit,
    onBindVideo: (VideoView, MediaController) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val isCurrentPage = currentPage == pagerState.currentPage
    val isVideo = item.mediaType == "VIDEO"
    // The gesture loops outlive a composition, so they read the zoom through this.
    val currentZoom by rememberUpdatedState(zoomScale to zoomOffset)
    Box(
        modifier = modifier
            .graphicsLayer {
                if (isCurrentPage) applyZoomTransform(mediaDismissScale, Offset(0f, verticalDragOffset))
            }
            .pointerInput(item.id, isVideoPlaying) {
                if (isVideoPlaying) return@pointerInput
                detectTapGestures(
                    onTap = { onToggleChrome() },
                    onDoubleTap = {
                        if (!isVideo) {
                            onZoomScaleChange(if (currentZoom.first > 1.15f) 1f else 2.5f)
                            onZoomOffsetChange(Offset.Zero)
                        }
                    }
                )
            }
            .pointerInput(item.id, isVideo) {
                if (isVideo) return@pointerInput
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    var (zoom, pan) = currentZoom
                    do {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.filter { it.pressed }
                        if (pressed.size >= 2) {
                            zoom = (zoom * event.calculateZoom()).coerceIn(1f, 5f)
                            pan += event.calculatePan()
                        } else if (pressed.size == 1 && zoom > 1.05f) {
                            pan += pressed.first().positionChange()
                        } else continue
                        // The pan stays within the overhang of the zoomed image; 1x is centred.
                        val maxX = size.width * (zoom - 1f) / 2f
                        val maxY = size.height * (zoom - 1f) / 2f
                        pan = Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
                        onZoomScaleChange(zoom)
                        onZoomOffsetChange(pan)
                        event.changes.forEach { it.consume() }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.Center
    ) {
        if (isVideoPlaying && item.galleryUri.isNotBlank()) {
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        val controller = MediaController(ctx).also { it.setAnchorView(this) }
                        setMediaController(controller)
                        setVideoURI(Uri.parse(item.galleryUri))
                        setOnPreparedListener { start() }
                        onBindVideo(this, controller)
                    }
                },
                onRelease = { it.stopPlayback() },
                modifier = Modifier.fillMaxSize().testTag("viewer_video_player")
            )
            // Above the player but clear of its controls: a swipe down past 100dp leaves the viewer.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 84.dp)
                    .pointerInput(item.id) {
                        var dragged = 0f
                        detectVerticalDragGestures(
                            onDragStart = { dragged = 0f },
                            onDragEnd = { if (dragged > 100.dp.toPx()) onDismiss() }
                        ) { change, dy ->
                            dragged += dy
                            change.consume()
                        }
                    }
            )
            Row(modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp)) {
                FrostedCircleIconButton(Icons.Default.Info, "Details", onOpenExif, testTag = "viewer_video_info_button")
                IconButton(
                    onClick = playVideo,
                    modifier = Modifier.testTag("close_video_player_button"),
                    content = GalleryFullScreenViewerSingletons.closeVideoIcon
                )
            }
        } else {
            if (item.watermarkedPath.isNotBlank()) {
                val request = remember(item.watermarkedPath) {
                    ImageRequest.Builder(context)
                        .data(File(item.watermarkedPath))
                        .size(2048)
                        .precision(Precision.INEXACT)
                        .build()
                }
                // Only the current page pairs with its grid tile in the shared transition.
                val sharedModifier = if (isCurrentPage) {
                    with(sharedTransitionScope) {
                        Modifier.sharedElement(
                            state = rememberSharedContentState(key = "gallery_media_${item.id}"),
                            animatedVisibilityScope = animatedVisibilityScope
                        )
                    }
                } else Modifier
                AsyncImage(
                    model = request,
                    contentDescription = item.address.ifBlank { "Captured Media" },
                    modifier = sharedModifier
                        .fillMaxSize()
                        .graphicsLayer {
                            if (isCurrentPage) applyZoomTransform(zoomScale, zoomOffset)
                        },
                    contentScale = ContentScale.Fit
                )
            }
            // A video without a gallery URI has nothing to play, so its button does nothing.
            if (isVideo) {
                FrostedGlassSurface(
                    modifier = Modifier
                        .size(74.dp)
                        .bounceClick(scale = 0.9f) { if (item.galleryUri.isNotBlank()) playVideo() }
                        .testTag("viewer_play_video_button"),
                    shape = CircleShape,
                    content = GalleryFullScreenViewerSingletons.playVideoIcon
                )
            }
        }
    }
}

/** How the EXIF sheet is drawn: top-corner radius, fill opacity and height bounds (dp). */
data class ExifVariantData(
    val cornerRadius: Float = 30f,
    val opacity: Float = 0.97f,
    val minHeight: Float = 260f,
    val maxHeightFraction: Float = 0.8f
)

/**
 * The details sheet for [entity]: the glass EXIF sheet, filled in once the file's EXIF has been
 * read in the background (a missing file shows its placeholders).
 */
@Composable
fun GalleryExifMetadataSheet(
    entity: InspectionEntity,
    onDismiss: () -> Unit,
    onCopyCoordinates: () -> Unit,
    onOpenAi: () -> Unit,
    onEditNote: () -> Unit,
    modifier: Modifier = Modifier
) {
    val exifInfo = remember(entity.id) { mutableStateOf<GalleryExifInfo?>(null) }
    LaunchedEffect(entity.id, entity.watermarkedPath) { exifInfo.value = loadGalleryExifMetadata(entity) }
    ExifMetadataGlassSheet(
        item = entity,
        variant = ExifVariantData(),
        exifInfo = exifInfo,
        onEditNote = onEditNote,
        onOpenAiAudit = onOpenAi,
        onCopyCoordinates = onCopyCoordinates,
        onDismiss = onDismiss,
        modifier = modifier
    )
}

/** The note dialog's confirm action: a glass pill with an icon and a label in [accent]. */
@Composable
private fun GalleryGlassActionButton(
    text: String,
    icon: ImageVector,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    FrostedGlassSurface(
        shape = RoundedCornerShape(22.dp),
        borderColor = accent.copy(alpha = 0.6f),
        modifier = modifier.bounceClick(scale = 0.94f, onClick = onClick)
    ) {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(text, color = accent, fontFamily = spaceGroteskFamily, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The note dialog's dismiss action: an icon and a label in the secondary label colour. */
@Composable
private fun GalleryActionButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Icon(icon, contentDescription = null, tint = GalleryThemeTokens.labelSecondary, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, color = GalleryThemeTokens.labelSecondary, fontFamily = spaceGroteskFamily)
    }
}

/** Text-field colours for the glass dialogs: light text, blue focus, faint outline. */
@Composable
private fun glassTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = GalleryThemeTokens.labelPrimary,
    unfocusedTextColor = GalleryThemeTokens.labelPrimary,
    focusedBorderColor = GalleryThemeTokens.iosBlue,
    unfocusedBorderColor = GalleryThemeTokens.glassBorderHighlight,
    focusedLabelColor = GalleryThemeTokens.iosBlue,
    unfocusedLabelColor = GalleryThemeTokens.labelSecondary,
    cursorColor = GalleryThemeTokens.iosBlue
)

/*
 * Reads and writes the full-screen gallery viewer's UI state through top-level functions over
 * Compose state holders that the caller passes in. The state covers chrome and EXIF sheet
 * visibility, the playing video with its VideoView and MediaController, the note being edited,
 * zoom, pan and container size. Nothing is stored here, so the caller owns every holder and must
 * pass the same instances to each call. onBackPressed checks these holders in priority order and
 * closes at most one layer per press.
 */

/**
 * Counts any element type; an empty list gives 0.
 */
fun itemCount(items: List<*>): Int = items.size

fun isChromeVisible(showChrome: MutableState<Boolean>): Boolean = showChrome.value

fun setChromeVisible(showChrome: MutableState<Boolean>, visible: Boolean) {
    showChrome.value = visible
}

fun isExifSheetVisible(showExifSheet: MutableState<Boolean>): Boolean = showExifSheet.value

fun setExifSheetVisible(showExifSheet: MutableState<Boolean>, visible: Boolean) {
    showExifSheet.value = visible
}

private fun playingVideoIdOf(playingVideoId: MutableState<Long?>): Long? = playingVideoId.value

private fun setPlayingVideoId(playingVideoId: MutableState<Long?>, id: Long?) {
    playingVideoId.value = id
}

private fun activeVideoViewOf(activeVideoView: MutableState<VideoView?>): VideoView? = activeVideoView.value

private fun setActiveVideoView(activeVideoView: MutableState<VideoView?>, view: VideoView?) {
    activeVideoView.value = view
}

fun activeMediaControllerOf(activeMediaController: MutableState<MediaController?>): MediaController? = activeMediaController.value

private fun setActiveMediaController(activeMediaController: MutableState<MediaController?>, controller: MediaController?) {
    activeMediaController.value = controller
}

private fun editingNoteForOf(editingNoteFor: MutableState<InspectionEntity?>): InspectionEntity? = editingNoteFor.value

private fun setEditingNoteFor(editingNoteFor: MutableState<InspectionEntity?>, entity: InspectionEntity?) {
    editingNoteFor.value = entity
}

fun stopActiveVideoPlayback(
    activeMediaController: MutableState<MediaController?>,
    activeVideoView: MutableState<VideoView?>,
    playingVideoId: MutableState<Long?>
) {
    // Errors from hide or stopPlayback are swallowed so the three holders below are always
    // cleared, even when a view is already torn down.
    try {
        activeMediaControllerOf(activeMediaController)?.hide()
        activeVideoViewOf(activeVideoView)?.stopPlayback()
    } catch (_: Exception) {}
    setActiveMediaController(activeMediaController, null)
    setActiveVideoView(activeVideoView, null)
    setPlayingVideoId(playingVideoId, null)
}

fun zoomScaleOf(zoomScale: MutableFloatState): Float = zoomScale.floatValue

fun setZoomScale(zoomScale: MutableFloatState, value: Float) {
    zoomScale.floatValue = value
}

fun panOffsetOf(panOffset: MutableState<Offset>): Offset = panOffset.value

fun setPanOffset(panOffset: MutableState<Offset>, offset: Offset) {
    panOffset.value = offset
}

fun containerSizeOf(containerSize: MutableState<IntSize>): IntSize = containerSize.value

private fun setContainerSize(containerSize: MutableState<IntSize>, size: IntSize) {
    containerSize.value = size
}

// Closes the topmost open layer first; dismisses the viewer only when nothing else is open.
fun onBackPressed(
    onDismiss: () -> Unit,
    editingNoteFor: MutableState<InspectionEntity?>,
    showExifSheet: MutableState<Boolean>,
    playingVideoId: MutableState<Long?>,
    activeMediaController: MutableState<MediaController?>,
    activeVideoView: MutableState<VideoView?>,
    zoomScale: MutableFloatState,
    panOffset: MutableState<Offset>
) {
    // A note editor outranks the EXIF sheet, which outranks playback, which outranks zoom.
    if (editingNoteForOf(editingNoteFor) != null) {
        setEditingNoteFor(editingNoteFor, null)
    } else if (isExifSheetVisible(showExifSheet)) {
        setExifSheetVisible(showExifSheet, false)
    } else if (playingVideoIdOf(playingVideoId) != null) {
        // This also clears playingVideoId, so the next press falls through to the zoom check.
        stopActiveVideoPlayback(activeMediaController, activeVideoView, playingVideoId)
    } else if (zoomScaleOf(zoomScale) > 1.05f) {
        // The 1.05 threshold counts near-1 scales as unzoomed: 1.03 falls through to dismiss,
        // while 2.0 resets to 1 here. The pan is reset too, so no offset is left at scale 1.
        setZoomScale(zoomScale, 1f)
        setPanOffset(panOffset, Offset.Zero)
    } else {
        onDismiss()
    }
}

private fun animatedZoomOf(animatedZoom: State<Float>): Float = animatedZoom.value

/**
 * This is the public entry for writing the private container size setter.
 */
fun onContainerSizeChanged(containerSize: MutableState<IntSize>, size: IntSize) {
    setContainerSize(containerSize, size)
}

/*
 * Draws one page of the full-screen inspection gallery pager, showing either a zoomable photo or
 * video thumbnail, or an inline VideoView once that video is playing. The page shares its gesture
 * state with the caller through the passed-in state holders. verticalDragOffset drives the
 * swipe-to-dismiss animation, zoomScale and panOffset hold the pinch state, and playingVideoId,
 * activeVideoView and activeMediaController track the one playing video. Two stacked pointerInput
 * blocks split the work: the first takes gestures with two or more fingers and right clicks, and
 * the second takes one-finger pans and vertical swipes. While a video plays, both blocks step
 * aside and a transparent overlay above the player handles swipe-down dismissal instead.
 */

// One page of the full-screen gallery pager: the media with its zoom and swipe
// gestures, or the inline video player with its swipe and close controls.
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
private fun PagerScope.GalleryPage(
    items: List<InspectionEntity>,
    pagerState: PagerState,
    verticalDragOffset: Animatable<Float, AnimationVector1D>,
    mediaDismissScale: Float,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    dismissThresholdPx: Float,
    onDismiss: () -> Unit,
    exifRevealThresholdPx: Float,
    playingVideoId: MutableState<Long?>,
    showExifSheet: MutableState<Boolean>,
    zoomScale: MutableFloatState,
    panOffset: MutableState<Offset>,
    containerSize: MutableState<IntSize>,
    showChrome: MutableState<Boolean>,
    videoDismissThresholdPx: Float,
    sharedTransitionScope: SharedTransitionScope,
    activeVideoView: MutableState<VideoView?>,
    activeMediaController: MutableState<MediaController?>,
    animatedVisibilityScope: AnimatedVisibilityScope,
    animatedZoom: State<Float>,
    context: Context,
    page: Int,
) {
    // page must be a valid index into items, or this throws; the caller's pager count is expected
    // to match items.size.
    val item = items[page]
    val isCurrentPage = page == pagerState.currentPage
    // Only the exact string "VIDEO" marks a video; every other mediaType is handled as a photo.
    val isVideo = item.mediaType == "VIDEO"
    val isPlaying = playingVideoId.value == item.id
    // A video counts as actually playing only when it also has a galleryUri, because the VideoView
    // is built from that URI; the play button only sets playingVideoId when the URI is non-blank.
    val hasGalleryUri = item.galleryUri.isNotBlank()
    val isActuallyPlaying = isPlaying && hasGalleryUri
    // A single modifier is shared by both the player and the photo branch, so swipe scaling and
    // fading apply to either content.
    val pagerPageModifier = Modifier
        .fillMaxSize()
        .graphicsLayer {
            if (isCurrentPage) {
                val currentOffset = verticalDragOffset.value
                // Example: an offset of 600px gives progress 0.4, so scale is 1 - 0.16 = 0.84 and
                // alpha is 1 - 0.28 = 0.72. Progress caps at 0.8 from 1200px on, so the page never
                // gets smaller than 0.68 or fainter than 0.44. Because abs is used, upward drags
                // shrink the page too.
                val dragProgress = (abs(currentOffset) / 1500f).coerceIn(0f, 0.8f)
                // Shrink the page as it is dragged
                val currentScale = 1f - (dragProgress * 0.4f)
                // mediaDismissScale multiplies on top of the drag scale, so both the caller's
                // scale and the swipe shrink combine.
                scaleX = currentScale * mediaDismissScale
                scaleY = currentScale * mediaDismissScale
                // Fade out with the drag progress
                alpha = 1f - (dragProgress * 0.7f)
                // Translate current page vertically to follow the swipe
                translationY = verticalDragOffset.value
            } else {
                // Neighbouring pages stay at rest
                scaleX = 1f
                // Pages other than the current one are reset explicitly, so the shared drag offset
                // never leaks onto a neighbour shown during a horizontal page swipe.
                scaleY = 1f
                alpha = 1f
                translationY = 0f
            }
        }
        // First pointer input modifier handles pinch zoom and two-finger pan
        .pointerInput(item.id, isVideo, isActuallyPlaying, showExifSheet.value) {
            // The inline player handles its own gestures
            if (isActuallyPlaying) return@pointerInput
            // The pointerInput keys restart this block whenever the item, the video flag, the
            // playing state or the sheet visibility change. This keeps the early returns and
            // captured flags current.
            awaitEachGesture {
                // The default awaitFirstDown ignores a down that was already consumed, unlike the
                // second block, which passes requireUnconsumed = false.
                val down = awaitFirstDown()
                // Right mouse button presses are swallowed with a haptic tick, ignoring touch/pen events
                val isRightClick = down.type == PointerType.Mouse &&
                        currentEvent.buttons.isSecondaryPressed
                // A right click on a photo is swallowed and gives a haptic tick, so it does not
                // start a pan or a swipe.
                if (isRightClick) {
                    // On a video, the right click is returned unconsumed.
                    if (isVideo) return@awaitEachGesture
                    down.consume()
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    // The loop consumes every change from the pressed button until it is released.
                    // It ends once each change either belongs to another pointer or is no longer
                    // pressed.
                    do {
                        val event = awaitPointerEvent()
                        event.changes.forEach { change ->
                            if (change.id == down.id) {
                                change.consume()
                            }
                        }
                    } while (!event.changes.fastAll { it.id != down.id || !it.pressed })
                    return@awaitEachGesture
                }
                // Local copies start from the shared state, so a second pinch continues from the
                // current zoom and pan instead of jumping back to 1x.
                var zoom = zoomScale.floatValue
                var pan = panOffset.value
                do {
                    val event = awaitPointerEvent()
                    // The gesture ends only when every pointer is up. Lifting one of two fingers
                    // just drops back to the single-pointer skip below.
                    if (event.changes.none { it.pressed }) break
                    val pointers = event.changes.count { it.pressed }
                    // Events with one finger are left unconsumed, so the second pointerInput and
                    // the pager can still act on them.
                    if (pointers < 2) continue
                    // Disable scaling/panning for videos or when bottom sheet is pulled up
                    if (isVideo || showExifSheet.value) {
                        event.changes.forEach { it.consume() }
                        continue
                    }
                    val zoomChange = event.calculateZoom()
                    val panChange = event.calculatePan()
                    // Consume multi-touch gestures to avoid propagating them to horizontal Pager swipe events
                    event.changes.forEach { it.consume() }

                    if (zoomChange != 1f || panChange != Offset.Zero) {
                        // Example: zoom 2 with a pinch factor of 3 gives 6, which is clamped to 5.
                        // A pinch-out below 1 is clamped back to 1.
                        val newZoom = (zoom * zoomChange).coerceIn(1f, 5f)

                        // Compute boundary limits for panning to keep user's view focused on this photo
                        val w = containerSize.value.width.toFloat()
                        val h = containerSize.value.height.toFloat()
                        // At zoom z the scaled content overhangs the container by w*(z-1)/2 on
                        // each side. Example: w = 1080 at zoom 3 allows up to 1080px of pan either
                        // way, and zoom 1 allows none.
                        val maxPanX = (w * (newZoom - 1f)) / 2f
                        val maxPanY = (h * (newZoom - 1f)) / 2f

                        val newPan = Offset(
                            x = (pan.x + panChange.x).coerceIn(-maxPanX, maxPanX),
                            y = (pan.y + panChange.y).coerceIn(-maxPanY, maxPanY)
                        )

                        zoom = newZoom
                        // Returning to exactly 1x snaps the pan to zero, so an unzoomed photo is
                        // always centred.
                        pan = if (newZoom == 1f) Offset.Zero else newPan

                        zoomScale.floatValue = zoom
                        panOffset.value = pan
                        // Chrome is only hidden here; nothing in this page shows it again.
                        showChrome.value = false // Hide chrome during zoom/pan
                    }
                } while (true)
            }
        }
        // Second pointer input modifier handles one-finger drags: panning a zoomed photo,
        // swiping down to dismiss and swiping up to reveal the EXIF sheet
        .pointerInput(item.id, isVideo, isActuallyPlaying, showExifSheet.value) {
            // While the EXIF sheet is open, one-finger drags are not intercepted at all. Setting
            // the sheet flag restarts this block through its key.
            if (isActuallyPlaying || showExifSheet.value) return@pointerInput

            // Decides what happens once a vertical swipe ends, from the final offset (positive is
            // downward) and the vertical velocity in pixels per second.
            fun handleSwipeDragEnd(finalOffsetY: Float, velocity: Float) {
                // Spring used to settle the page back in place
                val snapSpring = spring<Float>(
                    dampingRatio = Spring.DampingRatioLowBouncy,
                    stiffness = 800f
                )

                when {
                    // 1. Exit gallery on a long drag down OR fast fling down
                    finalOffsetY > dismissThresholdPx || velocity > 1000f -> {
                        scope.launch {
                            // onDismiss runs only after the 500ms slide to 5000px finishes. If
                            // another Animatable call interrupts the slide first, this coroutine
                            // is cancelled and onDismiss is not called.
                            verticalDragOffset.animateTo(
                                targetValue = 5000f,
                                animationSpec = tween(
                                    durationMillis = 500,
                                    easing = LinearEasing
                                )
                            )
                            onDismiss()
                        }
                    }

                    // 2. Drag past threshold OR fast fling up -> Expand Bottom Exif Sheet
                    finalOffsetY < -exifRevealThresholdPx || velocity < -1000f -> {
                        scope.launch {
                            // The offset is reset asynchronously while the sheet flag flips at
                            // once. That flip restarts both pointerInput blocks and disables this
                            // one.
                            verticalDragOffset.snapTo(0f)
                        }
                        showExifSheet.value = true
                    }

                    // 3. Snap back to center (spring physics)
                    else -> {
                        // A low-bouncy spring with stiffness 800 springs the page back to its
                        // resting place with a small overshoot.
                        scope.launch {
                            verticalDragOffset.animateTo(
                                targetValue = 0f,
                                animationSpec = snapSpring
                            )
                        }
                    }
                }
            }

            awaitEachGesture {
                // The down is taken even if it was already consumed, so this block always sees the
                // start of every gesture.
                val down = awaitFirstDown(requireUnconsumed = false)

                // 1.05 rather than 1 gives a small margin, so a photo that has not quite settled
                // back to 1x still swipes instead of panning.
                if (zoomScale.floatValue > 1.05f) {
                    // One-finger pan of a zoomed photo, kept inside the container
                    val slopChange = awaitTouchSlopOrCancellation(down.id) { change, _ ->
                        change.consume()
                    } ?: return@awaitEachGesture
                    // Zoom and container size are read on every move because the first block can
                    // change zoom mid-drag.
                    drag(slopChange.id) { change ->
                        val delta = change.positionChange()
                        val zoom = zoomScale.floatValue
                        // coerceAtLeast(0) keeps the range valid if zoom drops below 1. coerceIn
                        // throws when its minimum is greater than its maximum.
                        val maxPanX = (containerSize.value.width * (zoom - 1f) / 2f).coerceAtLeast(0f)
                        val maxPanY = (containerSize.value.height * (zoom - 1f) / 2f).coerceAtLeast(0f)
                        val pan = panOffset.value
                        panOffset.value = Offset(
                            x = (pan.x + delta.x).coerceIn(-maxPanX, maxPanX),
                            y = (pan.y + delta.y).coerceIn(-maxPanY, maxPanY)
                        )
                        change.consume()
                    }
                    return@awaitEachGesture
                }

                // Video thumbnails offer no one-finger swipe here.
                if (isVideo) return@awaitEachGesture

                // The tracker is seeded with the down position so the first move already gives a
                // velocity.
                val velocityTracker = VelocityTracker()
                velocityTracker.addPosition(down.uptimeMillis, down.position)

                // Horizontal movement cancels and returns null, which leaves the gesture to the
                // pager's page swipe.
                val slopChange = awaitVerticalTouchSlopOrCancellation(down.id) { change, _ ->
                    change.consume()
                } ?: return@awaitEachGesture

                // The offset starts from the distance already covered by the slop. Example: a down
                // at y=400 crossing slop at y=418 starts at 18.
                var currentDragOffset = slopChange.position.y - down.position.y
                var thresholdCrossed = false
                val startOffset = currentDragOffset
                // Each snapTo runs in its own coroutine so the pointer loop is not blocked. A
                // newer snap cancels any snap still pending.
                scope.launch { verticalDragOffset.snapTo(startOffset) }

                // verticalDrag returns false when the pointer stream is cancelled rather than
                // lifted. In that case a zero velocity is passed, so only the offset decides the
                // outcome.
                val completed = verticalDrag(slopChange.id) { change ->
                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                    currentDragOffset += change.positionChange().y
                    change.consume()
                    // Tick once when the drag first passes the dismiss threshold
                    if (!thresholdCrossed && currentDragOffset > dismissThresholdPx) {
                        // The flag limits the haptic tick to the first crossing in each gesture,
                        // even if the finger moves back and forth over the threshold.
                        thresholdCrossed = true
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    val offset = currentDragOffset
                    scope.launch { verticalDragOffset.snapTo(offset) }
                }

                // The final offset is the one tracked locally, not the Animatable value, which may
                // still trail behind the launched snaps.
                handleSwipeDragEnd(
                    currentDragOffset,
                    if (completed) velocityTracker.calculateVelocity().y else 0f
                )
            }
        }

    Box(
        modifier = pagerPageModifier,
        contentAlignment = Alignment.Center
    ) {
        // The player replaces the thumbnail only when the page's video is the one in
        // playingVideoId and has a galleryUri.
        if (isActuallyPlaying) {
            // Native VideoView, started once it is prepared
            AndroidView(
                factory = { ctx ->
                    val videoView = VideoView(ctx).apply {
                        // The video source is the galleryUri string, parsed as a Uri.
                        setVideoURI(Uri.parse(item.galleryUri))

                        // view holds the VideoView because, inside the MediaController apply
                        // block, this refers to the controller.
                        val view = this
                        // The controller is created only once the media is prepared, anchored to
                        // and controlling this VideoView, and playback then starts automatically.
                        setOnPreparedListener { mp ->
                            activeMediaController.value = MediaController(ctx).apply {
                                setAnchorView(view)
                                setMediaPlayer(view)
                            }
                            mp.start()
                        }
                    }
                    activeVideoView.value = videoView
                    videoView
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { videoView ->
                    activeMediaController.value?.hide()
                    videoView.stopPlayback()
                    activeVideoView.value = null
                    activeMediaController.value = null
                }
            )

            // Invisible overlay capturing swipe-down interactions to exit video player, fitting within navigation bar constraints
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .padding(bottom = 84.dp) // Leaves room for the playback controls
                    .pointerInput(item.id, isActuallyPlaying) {
                        // The overlay leaves 84dp plus the navigation bar free at the bottom, so
                        // touches there still reach the player's playback controls.
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            var currentVerticalDragOffset = 0f
                            // Slop is raised by 20% above the system value, so the first move must
                            // be a bit longer before a direction is picked.
                            val touchSlop = viewConfiguration.touchSlop * 1.2f

                            var pastTouchSlop = false
                            var verticalDrag = false
                            var totalDrag = Offset.Zero
                            val velocityTracker = VelocityTracker()

                            // Settles the overlay's swipe, using only the downward part of the
                            // drag and the vertical fling velocity.
                            fun finishSwipe(velocity: Float) {
                                // Upward drags count as zero, so they can only spring back.
                                val finalOffset = currentVerticalDragOffset.coerceAtLeast(0f)

                                // A full dismissal needs distance alone; velocity is not
                                // considered for this case.
                                val fullyDismissed = finalOffset > videoDismissThresholdPx

                                when {
                                    fullyDismissed -> {
                                        // The long-press haptic marks either dismiss path.
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        scope.launch {
                                            // After the 400ms slide, playback is stopped and all
                                            // shared player state is cleared. The offset is then
                                            // reset to 0 before onDismiss, so the shared
                                            // Animatable is not left off screen.
                                            verticalDragOffset.animateTo(
                                                targetValue = 5000f,
                                                animationSpec = tween(
                                                    durationMillis = 400,
                                                    easing = FastOutSlowInEasing
                                                )
                                            )
                                            activeMediaController.value?.hide()
                                            activeVideoView.value?.stopPlayback()
                                            activeVideoView.value = null
                                            activeMediaController.value = null
                                            playingVideoId.value = null
                                            verticalDragOffset.snapTo(0f)
                                            onDismiss()
                                        }
                                    }
                                    // Example with a 600px threshold: a 350px drag passes half and
                                    // dismisses, and so does a 200px drag flung at 1200px/s. This
                                    // path slides 4000px over 500ms and then runs the same
                                    // cleanup.
                                    finalOffset > videoDismissThresholdPx * 0.5f || velocity > 1000f -> {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        scope.launch {
                                            verticalDragOffset.animateTo(
                                                targetValue = 4000f,
                                                animationSpec = tween(
                                                    durationMillis = 500,
                                                    easing = LinearEasing
                                                )
                                            )
                                            activeMediaController.value?.hide()
                                            activeVideoView.value?.stopPlayback()
                                            activeVideoView.value = null
                                            activeMediaController.value = null
                                            playingVideoId.value = null
                                            verticalDragOffset.snapTo(0f)
                                            onDismiss()
                                        }
                                    }
                                    else -> {
                                        // Short, slow swipes spring the player back into place
                                        // without stopping playback.
                                        scope.launch {
                                            verticalDragOffset.animateTo(
                                                targetValue = 0f,
                                                animationSpec = spring(
                                                    dampingRatio = Spring.DampingRatioLowBouncy,
                                                    stiffness = 800f
                                                )
                                            )
                                        }
                                    }
                                }
                            }

                            // Unlike the photo swipe, no slop helper is used. Direction is decided
                            // by hand inside drag from the summed movement.
                            velocityTracker.addPosition(down.uptimeMillis, down.position)

                            // drag follows the down pointer until it lifts or is cancelled, and it
                            // returns right away if the gesture is cancelled.
                            drag(down.id) { change ->
                                val delta = change.positionChange()
                                velocityTracker.addPosition(change.uptimeMillis, change.position)

                                if (!pastTouchSlop) {
                                    totalDrag += delta
                                    val absDragX = abs(totalDrag.x)
                                    val absDragY = abs(totalDrag.y)
                                    // One axis must pass the slop and be at least 1.5 times the
                                    // other. Example with slop 9.6: a move of (3,12) is vertical;
                                    // (8,10) is not yet decided, since 10 is under 12 and 8 is
                                    // under 9.6.
                                    if (absDragY > touchSlop && absDragY >= absDragX * 1.5f) {
                                        pastTouchSlop = true
                                        verticalDrag = true
                                        change.consume()
                                    } else if (absDragX > touchSlop && absDragX >= absDragY * 1.5f) {
                                        pastTouchSlop = true
                                        verticalDrag = false
                                    }
                                }

                                if (pastTouchSlop && verticalDrag) {
                                    // Shift video with the gesture down, clamped so it never lifts above its base position
                                    currentVerticalDragOffset += delta.y
                                    // The Animatable never goes negative, so the player cannot be
                                    // lifted above its resting spot. The raw sum is still kept, so
                                    // the finger must come back down past the start before the
                                    // player moves again.
                                    val offset = currentVerticalDragOffset.coerceAtLeast(0f)
                                    scope.launch { verticalDragOffset.snapTo(offset) }

                                    // Moves are consumed only while the player sits below its
                                    // resting spot.
                                    if (currentVerticalDragOffset > 0) {
                                        change.consume()
                                    }
                                }
                            }

                            // Only a gesture locked as vertical is settled. A tap or a horizontal
                            // drag leaves the offset untouched.
                            if (verticalDrag) {
                                finishSwipe(velocityTracker.calculateVelocity().y)
                            }
                        }
                    }
                    .testTag("video_swipe_dismiss_overlay")
            )

            // Drag indicator pill at top center
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 12.dp)
                    .width(40.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(Color(0x88FFFFFF))
            )

            // Stops playback and clears the shared player state. Clearing playingVideoId makes
            // this page draw the thumbnail branch again on the next composition.
            val closeVideoAction = {
                activeMediaController.value?.hide()
                activeVideoView.value?.stopPlayback()
                activeVideoView.value = null
                activeMediaController.value = null
                playingVideoId.value = null
            }

            IconButton(
                onClick = {
                    closeVideoAction()
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(16.dp)
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color(0xAA000000))
                    .testTag("close_video_player_button")
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Close Video Player",
                    tint = Color.White,
                    modifier = Modifier.size(24.dp)
                )
            }
        } else {
            // Render photos or video thumbnails
            val finalElementModifier = if (isCurrentPage) {
                // Only the current page joins the shared element transition, so one page at a time
                // uses the key for this item.
                with(sharedTransitionScope) {
                    Modifier.sharedElement(
                        state = rememberSharedContentState(key = "gallery_media_" + item.id),
                        animatedVisibilityScope = animatedVisibilityScope
                    )
                }
            } else {
                Modifier
            }

            // Neighbouring pages always draw at 1x with no pan, even while the current page is
            // zoomed, because the zoom state is shared across pages.
            val activeZoomScale = if (isCurrentPage) animatedZoom.value else 1f
            val activePanOffset = if (isCurrentPage) panOffset.value else Offset.Zero

            // Nothing is drawn behind the play button when the item has no watermarkedPath.
            if (item.watermarkedPath.isNotBlank()) {
                // The request is rebuilt only when the path changes, not on each recomposition
                // caused by zoom or drag.
                val imageRequest = remember(item.watermarkedPath) {
                    // The image is loaded at about 2048px with inexact precision, and RGB565 is
                    // allowed to cut memory use. Crossfade is off, so the image appears at once.
                    ImageRequest.Builder(context)
                        .data(File(item.watermarkedPath))
                        .size(2048)
                        .precision(Precision.INEXACT)
                        .allowRgb565(true)
                        .crossfade(false)
                        .build()
                }
                AsyncImage(
                    model = imageRequest,
                    contentDescription = item.address.ifBlank { "Captured Media" },
                    modifier = finalElementModifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Zoom and pan are applied as a layer transform over the fitted image,
                            // matching the pan limits computed from the container size.
                            scaleX = activeZoomScale
                            scaleY = activeZoomScale
                            translationX = activePanOffset.x
                            translationY = activePanOffset.y
                        },
                    contentScale = ContentScale.Fit
                )
            }

            // The play button appears on every video thumbnail, whether or not the image above is
            // drawn.
            if (isVideo) {
                // Frosted play button over the video thumbnail
                FrostedGlassSurface(
                    modifier = Modifier
                        .size(74.dp)
                        .bounceClick(scale = 0.9f) {
                            // A video with no galleryUri is never marked playing, so tapping it
                            // does nothing.
                            if (item.galleryUri.isNotBlank()) {
                                playingVideoId.value = item.id
                            }
                        }
                        .testTag("viewer_play_video_button"),
                    shape = CircleShape
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Play Video",
                        tint = Color.White,
                        modifier = Modifier.size(40.dp)
                    )
                }
            }
        }
    }
}

/*
 * Supplies the pieces of a full-screen media viewer: graphics-layer transforms for dragging and
 * zooming a page, creation and teardown of an inline VideoView, and the animated header row. Video
 * state lives in MutableState holders owned by the caller, which hold the active VideoView, its
 * MediaController and the id of the playing item. createVideoView registers itself in these
 * holders, and stopVideoView clears them only while that same view is still registered.
 * playVideoItem records which item should play. The header shows or hides with a visibility flag
 * and opens the EXIF sheet through a shared Boolean state.
 */

/**
 * Applies the dismiss drag only to the current page. Layers of other pages are left untouched.
 */
internal fun GraphicsLayerScope.applyPageDragTransform(
    isCurrentPage: Boolean,
    verticalDragOffset: Animatable<Float, AnimationVector1D>,
    mediaDismissScale: Float
) {
    if (isCurrentPage) {
        // Upward drag is clamped at -140 while downward drag is unbounded. For example, an offset
        // of -300 renders at -140, and 250 stays at 250.
        translationY = verticalDragOffset.value.coerceAtLeast(-140f)
        scaleX = mediaDismissScale
        scaleY = mediaDismissScale
    }
}

/**
 * Inline video player using an Android VideoView with a built-in MediaController.
 * Playback starts once the video is prepared and does not loop.
 */
private fun createVideoView(
    item: InspectionEntity,
    activeVideoView: MutableState<VideoView?>,
    activeMediaController: MutableState<MediaController?>,
    ctx: Context
): VideoView {
    // The new view and its controller are registered as active before preparation finishes, so a
    // stop issued while the video is still loading can find and clear them.
    return VideoView(ctx).apply {
        setVideoURI(Uri.parse(item.galleryUri))
        val mc = MediaController(ctx)
        mc.setAnchorView(this)
        setMediaController(mc)

        setActiveVideoView(activeVideoView, this)
        setActiveMediaController(activeMediaController, mc)

        // start runs only once the player reports it is prepared. Looping is turned off, so
        // playback stops after the last frame.
        setOnPreparedListener { mp ->
            mp.isLooping = false
            start()
        }
    }
}

private fun stopVideoView(
    activeVideoView: MutableState<VideoView?>,
    activeMediaController: MutableState<MediaController?>,
    videoView: VideoView
) {
    // Any exception from stopPlayback is swallowed so that the holder cleanup below still runs.
    try {
        videoView.stopPlayback()
    } catch (_: Exception) {}

    // This is an identity check. Disposing an older view after another video became active must
    // not clear the newer view's holders.
    if (activeVideoViewOf(activeVideoView) === videoView) {
        setActiveVideoView(activeVideoView, null)
        setActiveMediaController(activeMediaController, null)
    }
}

/**
 * Takes the same holders as stopVideoView but in a different order, with the controller first.
 */
private fun stopActiveVideoPlaybackAction(
    activeMediaController: MutableState<MediaController?>,
    activeVideoView: MutableState<VideoView?>,
    playingVideoId: MutableState<Long?>
) {
    stopActiveVideoPlayback(activeMediaController, activeVideoView, playingVideoId)
}

/**
 * Writes both scale axes and both translations. If the layer also receives applyPageDragTransform,
 * whichever runs last decides translationY and the scale.
 */
private fun GraphicsLayerScope.applyZoomTransform(activeScale: Float, activePan: Offset) {
    scaleX = activeScale
    scaleY = activeScale
    translationX = activePan.x
    translationY = activePan.y
}

/**
 * Only records the item id in the shared state. It neither creates nor starts a VideoView.
 */
private fun playVideoItem(item: InspectionEntity, playingVideoId: MutableState<Long?>) {
    setPlayingVideoId(playingVideoId, item.id)
}

@Composable
private fun BoxScope.viewerHeader(
    currentItem: InspectionEntity,
    headerVisible: Boolean,
    onDismiss: () -> Unit,
    showExifSheet: MutableState<Boolean>
) {
    // The header fades in and out while sliding by half its own height from above.
    AnimatedVisibility(
        visible = headerVisible,
        enter = fadeIn() + slideInVertically { -it / 2 },
        exit = fadeOut() + slideOutVertically { -it / 2 }
    ) {
        // The gradient runs from mostly opaque near-black at the top to transparent below the row.
        // statusBarsPadding keeps the controls below the system status bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color(0xCC050507),
                            Color.Transparent
                        )
                    )
                )
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // SpaceBetween pins the two round buttons to the edges. With weight(1f, fill = false),
            // the pill can shrink to leave them room but never stretches. Tapping the pill or the
            // info button both open the EXIF sheet.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 1. Circular back button
                FrostedCircleIconButton(
                    icon = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back to Gallery Grid",
                    onClick = onDismiss,
                    testTag = "viewer_back_button"
                )

                // 2. Center information pill
                FrostedGlassSurface(
                    shape = RoundedCornerShape(22.dp),
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .padding(horizontal = 8.dp)
                        .clickable { setExifSheetVisible(showExifSheet, true) }
                        .testTag("viewer_header_info_pill")
                ) {
                    // Runs in the surface's content-lambda receiver so that frostedGlassContent builds
                    // the pill's contents in that scope.
                    frostedGlassContent(currentItem)
                }

                // 3. iOS Blue Info circular button
                FrostedCircleIconButton(
                    icon = Icons.Default.Info,
                    contentDescription = "EXIF Info & Telemetry",
                    onClick = { openExifSheet(showExifSheet) },
                    tint = GalleryThemeTokens.iosBlue,
                    testTag = "viewer_exif_button"
                )
            }
        }
    }
}

/*
 * Builds the overlay pieces of a full-screen gallery viewer for one InspectionEntity: a header
 * block with the capture time and a place line, and a bottom area with a tappable hint chip above
 * a frosted-glass sheet. The bottom area and the sheet share one MutableState<Boolean>, which the
 * chip only ever sets to true. The share, edit, audit and delete callbacks are not called here;
 * they pass unchanged into frostedGlassSheetContent. The two transition helpers give a vertical
 * slide that starts or ends half the sheet's height below its resting place.
 */

// Date and location lines shown inside the frosted-glass header.
@Composable
private fun BoxScope.frostedGlassContent(currentItem: InspectionEntity) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // maxLines = 1 with an ellipsis keeps the date and the place line to one row each, so long
        // values are cut off rather than wrapped.
        Text(
            text = formatGalleryDateTime(currentItem.timestamp),
            color = GalleryThemeTokens.labelPrimary,
            fontSize = 13.sp,
            fontFamily = spaceGroteskFamily,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Fall back to coordinates while the address is missing or still being resolved.
        val shownAddress = currentItem.address.takeIf { it.isNotBlank() && it != "Locating..." }
        // An address made only of spaces counts as blank. "Locating..." is matched exactly, so any
        // other placeholder text would be shown as if it were a real address.
        val line = shownAddress ?: formatShortCoordinates(currentItem.latitude, currentItem.longitude)
        Text(
            text = line,
            color = GalleryThemeTokens.labelSecondary,
            fontSize = 10.sp,
            fontFamily = robotoMonoFamily,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * The AnimatedVisibilityScope receiver means this must be called from inside AnimatedVisibility
 * content. The background gradient runs from fully transparent at the top to the given dark color
 * at the bottom. navigationBarsPadding keeps the chip and sheet clear of the system navigation
 * bar.
 */
@Composable
private fun AnimatedVisibilityScope.exifSheetContent(
    showExifSheet: MutableState<Boolean>,
    onShare: (InspectionEntity) -> Unit,
    currentItem: InspectionEntity,
    onEdit: (InspectionEntity) -> Unit,
    onOpenAiAudit: (InspectionEntity) -> Unit,
    onDelete: (InspectionEntity) -> Unit
) {
    // Swipe-up chip + metadata sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color(0xD9050507)
                    )
                )
            )
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The modifier order matters here. clip comes before clickable, so the ripple stays inside
        // the rounded shape. padding comes after clickable, so the padded area is also tappable.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .clickable { openExifSheet(showExifSheet) }
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .testTag("viewer_swipe_up_exif_hint"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The description is left null because the Text beside it already states the action.
            Icon(
                imageVector = Icons.Default.KeyboardArrowUp,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = GalleryThemeTokens.labelSecondary
            )
            Text(
                text = "Swipe up for EXIF & GPS",
                color = GalleryThemeTokens.labelSecondary,
                fontSize = 11.sp,
                fontFamily = spaceGroteskFamily,
                fontWeight = FontWeight.Medium
            )
        }
        // Keeps a fixed gap between the hint chip and the sheet below it.
        Spacer(Modifier.height(6.dp))
        FrostedGlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(30.dp)
        ) {
            // showExifSheet is passed along with the callbacks, so the sheet content reads the
            // same state object that the chip writes.
            ViewerActions(
                onShare = onShare,
                currentItem = currentItem,
                onEdit = onEdit,
                onOpenAiAudit = onOpenAiAudit,
                onDelete = onDelete,
                showExifSheet = showExifSheet
            )
        }
    }
}

// Sheet slides in and out from half of its own height.
private fun sheetEnterTransition() =
    slideInVertically { fullHeight -> fullHeight / 2 }

/**
 * Mirrors the enter slide. For example, a 600 px tall sheet finishes its exit 300 px below where
 * it rested, since a positive offset moves it down.
 */
private fun sheetExitTransition() =
    slideOutVertically { fullHeight -> fullHeight / 2 }

/**
 * This helper only opens the sheet and never sets the state back to false. Any composable reading
 * this state recomposes when the value changes.
 */
private fun openExifSheet(showExifSheet: MutableState<Boolean>) {
    showExifSheet.value = true
}

/*
 * Builds the pieces of a full-screen gallery viewer: a row of actions for the current item, a
 * sliding EXIF metadata sheet and a dimming scrim behind it. All three share one
 * MutableState<Boolean>. The EXIF action sets it to true, and tapping the scrim, dismissing the
 * sheet or starting an audit from the sheet set it to false. The sheet and the scrim read it, so
 * they show and hide together. Every per-item callback is wrapped in remember, keyed on the
 * callback and the item, so a new lambda is built only when one of those changes.
 */

/**
 * Each button's lambda captures currentItem, so a tap always acts on the item shown when it was
 * last composed. Because currentItem is a remember key, switching items rebuilds the lambdas, and
 * no lambda keeps pointing at the old item. Edit is enabled only when mediaType is exactly
 * "PHOTO"; any other value, including a differently cased one, leaves it disabled. The EXIF button
 * ignores the item entirely and only raises the shared flag.
 */
@Composable
private fun ViewerActions(
    currentItem: InspectionEntity,
    onShare: (InspectionEntity) -> Unit,
    onEdit: (InspectionEntity) -> Unit,
    onDelete: (InspectionEntity) -> Unit,
    onOpenAiAudit: (InspectionEntity) -> Unit,
    showExifSheet: MutableState<Boolean>,
) {
    // SpaceEvenly spreads the five buttons with equal gaps, including at both ends.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── SHARE ──────────────────────────────────────────────────────────
        ViewerGlassAction(
            icon     = Icons.Default.Share,
            label    = "Share",
            onClick  = remember(onShare, currentItem) { { onShare(currentItem) } },
            testTag  = "gallery_share_button",
            tint     = GalleryThemeTokens.iosBlue,
        )

        // ── EDIT ───────────────────────────────────────────────────────────
        ViewerGlassAction(
            icon     = Icons.Default.Edit,
            label    = "Edit",
            onClick  = remember(onEdit, currentItem) { { onEdit(currentItem) } },
            testTag  = "gallery_edit_button",
            enabled  = currentItem.mediaType == "PHOTO",
        )

        // ── EXIF / METADATA ────────────────────────────────────────────────
        ViewerGlassAction(
            icon     = Icons.Default.Info,
            label    = "EXIF",
            onClick  = remember { { showExifSheet.value = true } },
            testTag  = "gallery_exif_action_button",
        )

        // ── AUDIT ──────────────────────────────────────────────────────────
        ViewerGlassAction(
            icon     = Icons.Default.AutoAwesome,
            label    = "Audit",
            onClick  = remember(onOpenAiAudit, currentItem) { { onOpenAiAudit(currentItem) } },
            testTag  = "gallery_audit_button",
        )

        // ── DELETE ─────────────────────────────────────────────────────────
        ViewerGlassAction(
            icon     = Icons.Default.Delete,
            label    = "Delete",
            onClick  = remember(onDelete, currentItem) { { onDelete(currentItem) } },
            testTag  = "gallery_delete_button",
            tint     = GalleryThemeTokens.iosRed,
        )
    }
}

// ── EXIF sheet ────────────────────────────────────────────────────────────

@Composable
private fun ViewerInfoSheet(
    currentItem: InspectionEntity,
    showExifSheet: MutableState<Boolean>,
    onCopyCoordinates: (InspectionEntity) -> Unit,
    editingNoteFor: MutableState<InspectionEntity?>,
    onOpenAiAudit: (InspectionEntity) -> Unit,
) {
    // The sheet slides in from and out to the bottom edge by its own height.
    AnimatedVisibility(
        visible = showExifSheet.value,
        enter   = slideInVertically(initialOffsetY = { it }),
        exit    = slideOutVertically(targetOffsetY = { it }),
    ) {
        // Note editing is signalled by writing the current item into editingNoteFor. This leaves
        // showExifSheet untouched, so the sheet stays visible unless the reader of editingNoteFor
        // closes it.
        GalleryExifMetadataSheet(
            entity            = currentItem,
            onDismiss         = remember { { showExifSheet.value = false } },
            onCopyCoordinates = remember(onCopyCoordinates, currentItem) { { onCopyCoordinates(currentItem) } },
            onEditNote        = remember(currentItem) { { editingNoteFor.value = currentItem } },
            onOpenAi = remember(onOpenAiAudit, currentItem) {
                {
                    // Lowering the flag first starts the sheet's slide-out. The audit callback
                    // then runs with the sheet already leaving, so the audit and the open sheet
                    // are never both on screen.
                    showExifSheet.value = false
                    onOpenAiAudit(currentItem)
                }
            },
        )
    }
}

// ── Dismiss scrim ─────────────────────────────────────────────────────────

@Composable
private fun ViewerExifScrim(
    showExifSheet: MutableState<Boolean>,
) {
    // This reads the same flag as the sheet, so the backdrop appears and disappears with it. It
    // uses the default AnimatedVisibility transitions rather than the sheet's vertical slide.
    AnimatedVisibility(visible = showExifSheet.value) {
        // Tapping the dimmed backdrop closes the sheet, without a ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x88050507))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember { { showExifSheet.value = false } },
                ),
        )
    }
}

/*
 * Helpers for a full-screen gallery viewer. A MutableState holding an InspectionEntity tracks
 * which entity's note is being edited, and null means none. Saving passes the entity's id and the
 * new text to a caller-supplied callback and then clears that state. A small composable draws a
 * labelled icon button that greys out when disabled.
 */

// Closes the note editor by clearing the entity being edited.
private fun dismissNoteEditor(editingNoteFor: MutableState<InspectionEntity?>) {
    // Null is the only "closed" value, so any code reading this state sees no entity being edited.
    editingNoteFor.value = null
}

// Saves the edited note for the target entity, then closes the note editor.
private fun saveNoteAndDismiss(
    onSaveNote: (Long, String) -> Unit,
    target: InspectionEntity,
    editingNoteFor: MutableState<InspectionEntity?>,
    newNote: String
) {
    // The callback runs before the state is cleared; if it throws, the state keeps its entity.
    // Only the id and text go to the callback, so the entity object itself is not changed here.
    onSaveNote(target.id, newNote)
    editingNoteFor.value = null
}

// Icon with a small label underneath; greyed out when disabled.
@Composable
private fun ViewerGlassAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    testTag: String,
    tint: Color = GalleryThemeTokens.labelPrimary,
    enabled: Boolean = true
) {
    // Clip comes before bounceClick and padding after it, so the 54×48 dp minimum area stays
    // rounded and the padding sits inside the region bounceClick wraps.
    Column(
        modifier = Modifier
            .defaultMinSize(minWidth = 54.dp, minHeight = 48.dp)
            .clip(RoundedCornerShape(16.dp))
            .bounceClick(
                enabled,
                0.9f,
                onClick = onClick
            )
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .testTag(testTag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // When disabled, labelTertiary replaces any tint passed in. The label doubles as the
        // icon's accessibility description.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(21.dp),
            tint = if (enabled) tint else GalleryThemeTokens.labelTertiary
        )
        Spacer(modifier = Modifier.height(3.dp))
        // Uses the same enabled check as the icon, so both change colour together.
        Text(
            text = label,
            color = if (enabled) tint else GalleryThemeTokens.labelTertiary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = spaceGroteskFamily
        )
    }
}

/*
 * Renders a frosted-glass bottom sheet with the capture details of one InspectionEntity, in
 * stacked cards: date and file name, camera and format, image stats, GPS and place, a field note,
 * and an optional audit link. ExifMetadataGlassSheet takes GPS, note and audit values straight
 * from the entity. File, camera and optical details come from a nullable MutableState that the
 * caller fills in later, so every field that depends on it has a placeholder until it arrives. The
 * sheet keeps no state of its own. Taps on close, copy, note and audit only call back to the
 * caller. ExifStatTile draws the small label-and-value tiles used by both stat rows.
 */

/**
 * Sheet geometry (corner radius, opacity, height bounds) comes from variant, and all content
 * comes from item and exifInfo. Because exifInfo.value is read during composition, the sheet
 * recomposes when the caller sets or replaces that state, and the placeholders give way to real
 * values without any other signal. The four callbacks take no arguments, so the caller must
 * already know which item and which coordinates the sheet is showing.
 */
@Composable
private fun ExifMetadataGlassSheet(
    item: InspectionEntity,
    variant: ExifVariantData,
    exifInfo: MutableState<GalleryExifInfo?>,
    onEditNote: () -> Unit,
    onOpenAiAudit: () -> Unit,
    onCopyCoordinates: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the top corners are rounded, so the sheet sits flush against the bottom edge of the
    // screen.
    val sheetShape = RoundedCornerShape(topStart = variant.cornerRadius.dp, topEnd = variant.cornerRadius.dp)

    // The maximum height is a fraction of the current screen height. For example, a
    // maxHeightFraction of 0.7 on an 800dp-tall screen caps the sheet at 560dp, and anything
    // taller scrolls inside the Column. minHeight keeps the sheet from collapsing while the EXIF
    // cards still hold placeholders.
    FrostedGlassSurface(
        shape = sheetShape,
        border = BorderStroke(0.75.dp, GalleryThemeTokens.glassBorderSubtle),
        opacity = variant.opacity,

        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = variant.minHeight.dp, max = variant.maxHeightFraction * (androidx.compose.ui.platform.LocalConfiguration.current.screenHeightDp.dp))
    ) {
        // navigationBarsPadding sits inside the scroll container, so the last card can scroll
        // clear of the system navigation bar. The padding after verticalScroll insets the scrolled
        // content, not the viewport.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp)
        ) {
            // Drag handle pip
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(42.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(Color(0x55FFFFFF))
            )

            Spacer(Modifier.height(14.dp))

            // Header row — title + file name + dismiss
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the text column all the width left over after the 36dp close
                // button, which is what lets a long file name ellipsize instead of pushing the
                // button off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = formatGalleryDateTime(item.timestamp),
                        color = GalleryThemeTokens.labelPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = spaceGroteskFamily
                    )
                    Spacer(Modifier.height(2.dp))
                    // There are three outcomes. If nothing is loaded yet, "Reading EXIF…" is
                    // shown. If a file name is loaded but blank, the entity id is used instead, so
                    // id 42 gives "Capture #42". Otherwise the file name is shown on one line, cut
                    // with an ellipsis.
                    val exifInfoValue = exifInfo.value
                    Text(
                        text = exifInfoValue?.fileName?.let { if (it.isBlank()) "Capture #${item.id}" else it } ?: "Reading EXIF…",
                        color = GalleryThemeTokens.labelSecondary,
                        fontSize = 11.sp,
                        fontFamily = robotoMonoFamily,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Clipping to CircleShape before clickable keeps the touch ripple inside the
                // circle, and the test tag lets UI tests find the dismiss target.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color(0x26FFFFFF))
                        .clickable { onDismiss() }
                        .testTag("exif_sheet_close_button"),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close EXIF Sheet",
                        tint = GalleryThemeTokens.labelPrimary,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            // Camera + capture stats card
            val exifInfoValue = exifInfo.value
            // This card falls back to a fixed camera name and a "JPEG · GPS" badge when EXIF is
            // not loaded, so the header never shows an empty slot.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0x16FFFFFF))
                    .border(0.75.dp, GalleryThemeTokens.glassBorderSubtle, RoundedCornerShape(18.dp))
                    .padding(14.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = exifInfoValue?.cameraModel ?: "indiGPS Geo Camera",
                        color = GalleryThemeTokens.labelPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = spaceGroteskFamily
                    )
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(GalleryThemeTokens.iosBlueSoft)
                            .border(0.75.dp, GalleryThemeTokens.iosBlue.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        // Media type is an exact string match with "VIDEO", and every other value
                        // is treated as a still image. The video badge uses the entity's own
                        // duration, so it does not wait for EXIF.
                        Text(
                            text = if (item.mediaType == "VIDEO") "MP4 · ${formatGalleryDuration(item.durationSeconds)}" else (exifInfoValue?.mimeLabel ?: "JPEG · GPS"),
                            color = GalleryThemeTokens.iosBlue,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = robotoMonoFamily
                        )
                    }
                }

                Spacer(Modifier.height(10.dp))

                // Stat tile row: resolution + size + duration/MP
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each of the three tiles has weight 1f, so they split the row width evenly
                    // after the two 8dp gaps. A missing EXIF value shows as a dash.
                    ExifStatTile(
                        label = "RESOLUTION",
                        value = exifInfoValue?.resolutionLabel ?: "—",
                        modifier = Modifier.weight(1f)
                    )
                    ExifStatTile(
                        label = "SIZE",
                        value = exifInfoValue?.fileSizeLabel ?: "—",
                        modifier = Modifier.weight(1f)
                    )
                    // Both the label and the data source switch on media type: a video shows its
                    // duration from the entity, and an image shows the megapixel label from EXIF.
                    ExifStatTile(
                        label = if (item.mediaType == "VIDEO") "DURATION" else "SENSOR",
                        value = if (item.mediaType == "VIDEO") formatGalleryDuration(item.durationSeconds) else (exifInfoValue?.megapixelsLabel ?: "—"),
                        modifier = Modifier.weight(1f)
                    )
                }

                // Optical details row
                val opticParts = listOfNotNull(
                    exifInfoValue?.focalLength,
                    exifInfoValue?.aperture,
                    exifInfoValue?.exposureTime,
                    exifInfoValue?.iso
                )
                // listOfNotNull drops absent values. If only aperture and ISO are known, just
                // those two are joined with the spaced dot separator. If all four are null, both
                // the spacer and the line are left out.
                if (opticParts.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = opticParts.joinToString(separator = "   ·   "),
                        color = GalleryThemeTokens.labelSecondary,
                        fontSize = 11.sp,
                        fontFamily = robotoMonoFamily
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // GPS & spatial telemetry card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0x16FFFFFF))
                    .border(0.75.dp, GalleryThemeTokens.glassBorderSubtle, RoundedCornerShape(18.dp))
                    .padding(14.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.LocationOn,
                            contentDescription = null,
                            tint = GalleryThemeTokens.iosBlue,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "GPS & Spatial Telemetry",
                            color = GalleryThemeTokens.labelPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = spaceGroteskFamily
                        )
                    }
                    // The copy chip clips before clickable, so the ripple stays inside the rounded
                    // shape. The callback gets no coordinates, so the caller supplies what is
                    // copied.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(GalleryThemeTokens.iosBlueSoft)
                            .clickable { onCopyCoordinates() }
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                            .testTag("exif_copy_coordinates_button"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.ContentCopy,
                            contentDescription = "Copy Coordinates",
                            tint = GalleryThemeTokens.iosBlue,
                            modifier = Modifier.size(13.dp)
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(
                            text = "Copy",
                            color = GalleryThemeTokens.iosBlue,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = spaceGroteskFamily
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Both coordinate lines come from the entity's latitude and longitude, not from
                // EXIF, so they appear at once: one in short form, one in DMS form via
                // formatDmsCoordinates.
                Text(
                    text = formatShortCoordinates(item.latitude, item.longitude),
                    color = GalleryThemeTokens.labelPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = robotoMonoFamily
                )
                Text(
                    text = formatDmsCoordinates(item.latitude, item.longitude),
                    color = GalleryThemeTokens.labelSecondary,
                    fontSize = 11.sp,
                    fontFamily = robotoMonoFamily
                )
                // The address shows only when it is not blank and not exactly the literal
                // "Locating..." placeholder. Any other spelling of that placeholder would be
                // displayed as if it were an address.
                if (item.address.isNotBlank() && item.address != "Locating...") {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = item.address,
                        color = GalleryThemeTokens.labelPrimary.copy(alpha = 0.88f),
                        fontSize = 12.sp,
                        fontFamily = spaceGroteskFamily,
                        lineHeight = 17.sp
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Locale.US forces a dot as the decimal separator whatever the device locale.
                    // With one decimal place, an altitude of 12.34 renders as "12.3 m".
                    ExifStatTile(
                        label = "ALTITUDE",
                        value = String.format(Locale.US, "%.1f m", item.altitudeMeters),
                        modifier = Modifier.weight(1f)
                    )
                    // Accuracy uses the same one-decimal format with a ± prefix, so 4.96 renders
                    // as "±5.0 m".
                    ExifStatTile(
                        label = "ACCURACY",
                        value = String.format(Locale.US, "±%.1f m", item.accuracyMeters),
                        modifier = Modifier.weight(1f)
                    )
                    // toInt truncates toward zero, so a bearing of 359.9 shows as "359°" followed
                    // by the entity's cardinal direction text.
                    ExifStatTile(
                        label = "HEADING",
                        value = "${item.bearingDegrees.toInt()}° ${item.cardinalDirection}",
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // The note card that follows is one clickable surface: a tap anywhere on it, not only
            // on its action label, calls onEditNote.
            Spacer(Modifier.height(12.dp))

            // Editable field-note / custom text card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0x16FFFFFF))
                    .border(0.75.dp, GalleryThemeTokens.glassBorderSubtle, RoundedCornerShape(18.dp))
                    .clickable { onEditNote() }
                    .padding(14.dp)
                    .testTag("exif_edit_note_card")
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = "Field Note",
                        color = GalleryThemeTokens.labelPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = spaceGroteskFamily
                    )
                    // The action label reads "Edit" only when a custom note exists; otherwise it
                    // invites adding one.
                    Text(
                        text = if (item.customText.isNotBlank()) "Edit" else "+ Add Note",
                        color = GalleryThemeTokens.iosBlue,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = spaceGroteskFamily
                    )
                }
                Spacer(Modifier.height(6.dp))
                // The text falls back in order: custom note, then scene description, then a
                // prompt. It uses the primary colour only for a real custom note, so a scene
                // description or the prompt looks like hint text.
                Text(
                    text = item.customText.ifBlank { item.sceneDescription.ifBlank { "Tap to attach a location or inspection note…" } },
                    color = if (item.customText.isNotBlank()) GalleryThemeTokens.labelPrimary else GalleryThemeTokens.labelSecondary,
                    fontSize = 12.sp,
                    fontFamily = spaceGroteskFamily,
                    lineHeight = 17.sp
                )
            }

            // Open full audit / verification link
            if (item.siteCategory.isNotBlank() || item.verificationStatus.isNotBlank()) {
                // The audit row appears when either the site category or the verification status
                // is non-blank. A blank one of the pair is replaced by its default wording below.
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(GalleryThemeTokens.iosBlueSoft)
                        .border(0.75.dp, GalleryThemeTokens.iosBlue.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                        .clickable { onOpenAiAudit() }
                        .padding(horizontal = 14.dp, vertical = 11.dp)
                        .testTag("exif_open_audit_row"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) on the left group keeps the trailing "Open →" label visible when
                    // the category or status text is long.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                        Icon(
                            imageVector = Icons.Default.Explore,
                            contentDescription = null,
                            tint = GalleryThemeTokens.iosBlue,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(
                                text = item.siteCategory.ifBlank { "Site Audit Ready" },
                                color = GalleryThemeTokens.labelPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = spaceGroteskFamily
                            )
                            Text(
                                text = item.verificationStatus.ifBlank { "Open full AI inspection report" },
                                color = GalleryThemeTokens.labelSecondary,
                                fontSize = 11.sp,
                                fontFamily = spaceGroteskFamily
                            )
                        }
                    }
                    Text(
                        text = "Open →",
                        color = GalleryThemeTokens.iosBlue,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = spaceGroteskFamily
                    )
                }
            }

            // This spacer leaves room at the bottom so the last card does not touch the end of the
            // scroll area.
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * The caller's modifier comes first, so a weight passed from a Row sizes the tile before the clip,
 * background, border and padding are applied. Both lines are limited to one line. The label is cut
 * off plainly while the value ends with an ellipsis, so a long resolution or file size stays
 * inside its tile.
 */
@Composable
private fun ExifStatTile(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x10FFFFFF))
            .border(0.5.dp, GalleryThemeTokens.glassBorderSubtle, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            text = label,
            color = GalleryThemeTokens.labelSecondary,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = spaceGroteskFamily,
            maxLines = 1
        )
        // The value uses the monospaced family, so digits line up between neighbouring tiles.
        Text(
            text = value,
            color = GalleryThemeTokens.labelPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = robotoMonoFamily,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/*
 * Defines two private composables for a full-screen gallery viewer: a small label-over-value tile
 * set in a monospace font, and a dialog for editing the note text of an InspectionEntity. The
 * dialog keeps its own draft, seeded from customText, and hands it out only through onSave when
 * Save is pressed. Cancel and dismissing outside the dialog call onDismiss and discard the draft.
 * Neither composable changes the entity: the caller saves the text and decides when to hide the
 * dialog.
 */

/**
 * Shows a label above its value inside a rounded tile whose width and placement come entirely from
 * the caller's modifier.
 */
@Composable
private fun ExifStatTileCompact(
    label: String,

    value: String,
    modifier: Modifier = Modifier
) {
    // Clipping comes before the background so the faint translucent white fill gets rounded
    // corners. The padding comes after it, so the inset sits inside the fill rather than around
    // it.
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x14FFFFFF))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = GalleryThemeTokens.labelTertiary,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = robotoMonoFamily,
        )
        Spacer(modifier = Modifier.height(3.dp))
        // The value is held to one line with an ellipsis, so a long value cuts off instead of
        // making the tile taller than its neighbours.
        Text(
            text = value,
            color = GalleryThemeTokens.labelPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = robotoMonoFamily,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// The draft note is reset whenever a different entity is edited.
@Composable
private fun GalleryNoteEditorDialog(
    entity: InspectionEntity,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // Because the key is entity.id, typing survives recomposition. A new customText for the same
    // id does not refresh a draft that is already open.
    var draftNote by remember(entity.id) { mutableStateOf(entity.customText) }
    // Save only passes the current draft to onSave and does not close the dialog, so the caller
    // must remove it after saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            GalleryGlassActionButton(
                text = "Save",
                icon = Icons.Outlined.Save,
                accent = GalleryThemeTokens.iosBlue,
                onClick = {
                    onSave(draftNote)
                },
                modifier = Modifier.width(108.dp),
            )
        },
        dismissButton = {
            GalleryActionButton(
                text = "Cancel",
                icon = Icons.Outlined.Close,
                onClick = onDismiss,
            )
        },
        title = { Text("Edit report narrative") },
        text = {
            OutlinedTextField(
                value = draftNote,
                onValueChange = {
                    draftNote = it
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp, max = 360.dp),
                label = { Text("Current-frame note") },
                minLines = 7,
                colors = glassTextFieldColors(),
            )
        },
        containerColor = Color(0xFF141720),
        titleContentColor = GalleryThemeTokens.labelPrimary,
        textContentColor = GalleryThemeTokens.labelSecondary,
    )
}

/*
 * Three private composables make up a note editor dialog: a body with the entry's coordinates and
 * a text field, a save button and a dismiss button. They share one MutableState<String> draft
 * passed in by the caller. The text field writes every edit into it, and the save button reads it
 * when clicked and hands it to onSave. Test tags on the input and save button let UI tests find
 * them.
 */

// Body of the note editor dialog: the entry's coordinates above a multi-line note field.
@Composable
private fun noteEditorBody(entity: InspectionEntity, draftNote: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = formatShortCoordinates(entity.latitude, entity.longitude),
            color = GalleryThemeTokens.iosBlue,
            fontSize = 11.sp,
            fontFamily = robotoMonoFamily
        )
        Spacer(Modifier.height(10.dp))
        // The field is controlled, so the draft always matches what is shown. It shows at least 3
        // and at most 5 lines, and longer notes scroll inside it.
        OutlinedTextField(
            value = draftNote.value,
            onValueChange = { draftNote.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("gallery_note_input"),
            placeholder = { Text(stringResource(R.string.note_placeholder)) },
            maxLines = 5,
            minLines = 3,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = GalleryThemeTokens.labelPrimary,
                unfocusedTextColor = GalleryThemeTokens.labelPrimary,
                focusedBorderColor = GalleryThemeTokens.iosBlue,
                unfocusedBorderColor = GalleryThemeTokens.glassBorderHighlight,
                cursorColor = GalleryThemeTokens.iosBlue
            )
        )
    }
}

@Composable
private fun noteSaveButton(onSave: (String) -> Unit, draftNote: MutableState<String>) {
    // The draft is read inside the click lambda, so the latest edit is saved rather than the value
    // from when the button was composed.
    Button(
        onClick = { onSave(draftNote.value) },
        modifier = Modifier.testTag("gallery_note_save_button"),
        colors = ButtonDefaults.buttonColors(containerColor = GalleryThemeTokens.iosBlue)
    ) {
        Text(stringResource(R.string.save_label))
    }
}

@Composable
private fun noteDismissButton(onDismiss: () -> Unit) {
    // Dismissing never reads or resets the draft, so any edits stay in the shared state unless the
    // caller clears them.
    TextButton(onClick = onDismiss) {
        Text(stringResource(R.string.dismiss_label))
    }
}
