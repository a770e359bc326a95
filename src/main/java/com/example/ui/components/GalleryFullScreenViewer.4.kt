/*
 * Supplies the pieces of a full-screen media viewer: graphics-layer transforms for dragging and
 * zooming a page, creation and teardown of an inline VideoView, and the animated header row. Video
 * state lives in MutableState holders owned by the caller, which hold the active VideoView, its
 * MediaController and the id of the playing item. createVideoView registers itself in these
 * holders, and stopVideoView clears them only while that same view is still registered.
 * playVideoItem records which item should play. The header shows or hides with a visibility flag
 * and opens the EXIF sheet through a shared Boolean state.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.db.InspectionEntity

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
    if (getActiveVideoView(activeVideoView) === videoView) {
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
                        .clickable { setShowExifSheet(showExifSheet, true) }
                        .testTag("viewer_header_info_pill")
                ) {
                    // Passes the surface's content-lambda receiver so that viewerContent builds
                    // the pill's contents in that scope.
                    viewerContent(currentItem, this)
                }

                // 3. iOS Blue Info circular button
                FrostedCircleIconButton(
                    icon = Icons.Default.Info,
                    contentDescription = "EXIF Info & Telemetry",
                    onClick = { openExifSheet(showExifSheet) },
                    iconTint = GalleryThemeTokens.iosBlue,
                    testTag = "viewer_exif_button"
                )
            }
        }
    }
}
