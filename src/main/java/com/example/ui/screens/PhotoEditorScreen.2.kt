package com.example.ui.screens

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.example.data.db.InspectionEntity
import com.example.data.model.PhotoFilterPreset
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel

fun navigateToGallery(viewModel: InspectionViewModel) {
    viewModel.navigateTo(AppScreen.GALLERY)
}

/**
 * Source (unedited) bitmap.
 */
private fun getSourceBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value

/**
 * Null is accepted and clears the stored source.
 */
internal fun setSourceBitmap(state: MutableState<Bitmap?>, bitmap: Bitmap?) {
    state.value = bitmap
}

/**
 * The current preview bitmap shown in the editor.
 */
internal fun setPreviewBitmap(state: MutableState<Bitmap?>, bitmap: Bitmap?) {
    state.value = bitmap
}

private fun getPreviewBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value

/**
 * Which category tab is active.
 */
private fun getActiveTab(state: MutableState<EditorTab>): EditorTab = state.value

private fun setActiveTab(state: MutableState<EditorTab>, tab: EditorTab) {
    state.value = tab
}

/**
 * Rotation in degrees.
 */
private fun getRotationDegrees(state: MutableIntState): Int = state.intValue

private fun setRotationDegrees(state: MutableIntState, degrees: Int) {
    state.intValue = degrees
}

/**
 * Horizontal flip.
 */
private fun getFlipHorizontal(state: MutableState<Boolean>): Boolean = state.value

private fun setFlipHorizontal(state: MutableState<Boolean>, flip: Boolean) {
    state.value = flip
}

/**
 * Active color preset.
 */
private fun getSelectedFilter(state: MutableState<PhotoFilterPreset>): PhotoFilterPreset = state.value

private fun setSelectedFilter(state: MutableState<PhotoFilterPreset>, preset: PhotoFilterPreset) {
    state.value = preset
}

/**
 * Overlay text caption typed in the TEXT tab.
 */
private fun getOverlayText(state: MutableState<String>): String = state.value

private fun setOverlayText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Overlay text color chosen in the TEXT tab.
 */
private fun getOverlayTextColor(state: MutableIntState): Int = state.intValue

private fun setOverlayTextColor(state: MutableIntState, color: Int) {
    state.intValue = color
}

/**
 * Overlay text position.
 */
private fun getOverlayTextPosition(state: MutableIntState): Int = state.intValue

private fun setOverlayTextPosition(state: MutableIntState, position: Int) {
    state.intValue = position
}

/**
 * Overlay text scale factor.
 */
private fun getOverlayTextScale(state: MutableFloatState): Float = state.floatValue

private fun setOverlayTextScale(state: MutableFloatState, scale: Float) {
    state.floatValue = scale
}

/**
 * Goes to the same screen as navigateToGallery.
 */
fun navigateToGalleryAfterSave(viewModel: InspectionViewModel) {
    viewModel.navigateTo(AppScreen.GALLERY)
}

fun saveEdited(
    viewModel: InspectionViewModel,
    entity: InspectionEntity,
    rotationDegrees: MutableIntState,
    flipHorizontal: MutableState<Boolean>,
    selectedFilter: MutableState<PhotoFilterPreset>,
    overlayText: MutableState<String>,
    overlayTextColor: MutableIntState,
    overlayTextPosition: MutableIntState,
    overlayTextScale: MutableFloatState
) {
    // Each state is read once here, so the save uses the values current at the call and ignores
    // later edits. The argument order must match saveEditedPhoto's, and color and position are
    // both Int, so swapping them would still compile.
    viewModel.saveEditedPhoto(
        entity,
        getRotationDegrees(rotationDegrees),
        getFlipHorizontal(flipHorizontal),
        getSelectedFilter(selectedFilter),
        getOverlayText(overlayText),
        getOverlayTextColor(overlayTextColor),
        getOverlayTextPosition(overlayTextPosition),
        getOverlayTextScale(overlayTextScale)
    )
}

/**
 * Shows the edited preview bitmap, filling the available space and scaled to fit.
 */
@Composable
fun EditedPhotoPreview(bmp: Bitmap) {
    // Fit keeps the aspect ratio and shows the whole bitmap, leaving empty bands where the shapes
    // differ.
    Image(
        bitmap = bmp.asImageBitmap(),
        contentDescription = "Edited Photo Preview",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit
    )
}

/**
 * Horizontal slide direction depending on tab ordinal.
 */
fun tabTransition(scope: AnimatedContentTransitionScope<EditorTab>): ContentTransform {
    // Direction depends only on EditorTab declaration order, so reordering its entries changes
    // which way tabs slide.
    val toIndex = scope.targetState.ordinal
    val fromIndex = scope.initialState.ordinal
    // Equal ordinals count as forward, so a transition between the same tab slides in from the
    // right.
    val forward = toIndex >= fromIndex

    // New content enters a quarter width from the side of travel, and old content leaves a quarter
    // width the other way. With a 400 px wide container, both offsets are 100 px. The fades (180
    // ms in, 140 ms out) end before the 200 ms slide, so the outgoing tab is gone first.
    return (slideInHorizontally(
        animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing),
        initialOffsetX = { if (forward) it / 4 else -it / 4 }
    ) + fadeIn(animationSpec = tween(180))) togetherWith (slideOutHorizontally(
        animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing),
        targetOffsetX = { if (forward) -it / 4 else it / 4 }
    ) + fadeOut(animationSpec = tween(140)))
}
