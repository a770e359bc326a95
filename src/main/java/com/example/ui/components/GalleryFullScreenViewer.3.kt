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
package com.example.ui.components

import android.content.Context
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastAll
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import com.example.data.db.InspectionEntity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val isExternallyAddedVideo = item.galleryUri.isNotBlank()
    val isActuallyPlaying = isPlaying && isExternallyAddedVideo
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
                val dragProgress = (kotlin.math.abs(currentOffset) / 1500f).coerceIn(0f, 0.8f)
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
                                    val cax = kotlin.math.abs(totalDrag.x)
                                    val cay = kotlin.math.abs(totalDrag.y)
                                    // One axis must pass the slop and be at least 1.5 times the
                                    // other. Example with slop 9.6: a move of (3,12) is vertical;
                                    // (8,10) is not yet decided, since 10 is under 12 and 8 is
                                    // under 9.6.
                                    if (cay > touchSlop && cay >= cax * 1.5f) {
                                        pastTouchSlop = true
                                        verticalDrag = true
                                        change.consume()
                                    } else if (cax > touchSlop && cax >= cay * 1.5f) {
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
