/*
 * Reads and writes the full-screen gallery viewer's UI state through top-level functions over
 * Compose state holders that the caller passes in. The state covers chrome and EXIF sheet
 * visibility, the playing video with its VideoView and MediaController, the note being edited,
 * zoom, pan and container size. Nothing is stored here, so the caller owns every holder and must
 * pass the same instances to each call. onBackPressed checks these holders in priority order and
 * closes at most one layer per press.
 */
package com.example.ui.components

import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.example.data.db.InspectionEntity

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
