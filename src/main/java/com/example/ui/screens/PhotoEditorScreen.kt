/*
 * Compose photo editor for a single inspection photo. It reads the entity being edited from
 * UiState, loads its bitmap on the IO dispatcher, and renders a new preview through
 * WatermarkEngine each time the rotation, flip, filter preset or any overlay-text setting changes.
 * Every edit setting lives in a remembered state holder created in PhotoEditorScreen. The holders
 * themselves, not their values, go to the tab panels, which write to them, and to saveEdited,
 * which reads them when Done is tapped. Cancel, system back and a missing entity all lead to
 * AppScreen.GALLERY, and the short top-level helpers each read or write one holder, or copy an
 * animated value into a GraphicsLayerScope.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.db.InspectionEntity
import com.example.data.model.PhotoFilterPreset
import com.example.data.watermark.WatermarkEngine
import com.example.ui.components.AppMotion
import com.example.ui.components.PopOnChange
import com.example.ui.components.bounceClick
import com.example.ui.components.pressScale
import com.example.ui.theme.CyberBorder
import com.example.ui.theme.CyberCard
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the editor from three stacked areas: a top bar with Cancel and Done, a preview box that
 * takes the leftover height, and a bottom panel with the animated tab content above three tab
 * buttons. Every edit holder is created here with remember, so the settings survive recomposition
 * but are discarded once the screen leaves composition, unless saveEdited has already handed them
 * to the view model.
 */
@Composable
fun PhotoEditorScreen(
    viewModel: InspectionViewModel,
    uiState: UiState,
    modifier: Modifier = Modifier
) {
    val entity = uiState.editingEntity
    // With no entity there is nothing to edit. The effect is keyed on Unit, so it navigates to the
    // gallery only once however often this branch recomposes. The early return also skips the
    // BackHandler, every state holder and both effects below.
    if (entity == null) {
        LaunchedEffect(Unit) {
            viewModel.navigateTo(AppScreen.GALLERY)
        }
        return
    }

    val context = LocalContext.current
    // The engine is built once from the current Context and reused for every preview render, so a
    // render does not pay for creating it again.
    val watermarkEngine = remember { WatermarkEngine(context) }

    // System back is routed to navigateToGallery instead of the default back behaviour.
    BackHandler {
        navigateToGallery(viewModel)
    }

    // Two bitmaps are kept. The source holds the loaded photo, and the preview holds what is on
    // screen. Each render below is passed the source, not the previous preview, so the current
    // settings are always applied to the same starting image.
    val sourceBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    val previewBitmapState = remember { mutableStateOf<Bitmap?>(null) }

    // The editor opens on the Filters tab with rotation 0, no flip and the ORIGINAL preset. These
    // same defaults decide which chip or control shows as selected when a panel first appears.
    val activeTabState = remember { mutableStateOf(EditorTab.FILTERS) }
    val rotationDegreesState = remember { mutableIntStateOf(0) }
    val flipHorizontalState = remember { mutableStateOf(false) }
    val selectedFilterState = remember { mutableStateOf(PhotoFilterPreset.ORIGINAL) }

    // The text settings start empty, with colour -1, position 0 and scale 1.0. Because -1 equals
    // 0xFFFFFFFF.toInt(), the first colour swatch starts outlined, and position 0 is the Top chip,
    // so both controls show a selection from the start.
    val overlayTextState = remember { mutableStateOf("") }
    val overlayTextColorState = remember { mutableIntStateOf(-1) } // opaque white ARGB
    val overlayTextPositionState = remember { mutableIntStateOf(0) }
    val overlayTextScaleState = remember { mutableFloatStateOf(1.0f) }

    // Keyed on watermarkedPath, so the load runs again if the entity points to a different file
    // and is cancelled when the screen leaves composition. The task receives both bitmap holders
    // and is invoked inside withContext(Dispatchers.IO), which keeps its work off the main thread.
    LaunchedEffect(entity.watermarkedPath) {
        withContext(Dispatchers.IO) {
            PhotoEditorLoadBitmapTask(entity, sourceBitmapState, previewBitmapState)()
        }
    }

    // Re-render the preview whenever the source or any edit setting changes
    LaunchedEffect(
        sourceBitmapState.value,
        rotationDegreesState.intValue,
        flipHorizontalState.value,
        selectedFilterState.value,
        overlayTextState.value,
        overlayTextColorState.intValue,
        overlayTextPositionState.intValue,
        overlayTextScaleState.floatValue
    ) {
        // Until a source bitmap exists this effect ends at once. sourceBitmapState is one of its
        // keys, so it runs again as soon as that holder changes.
        val source = sourceBitmapState.value ?: return@LaunchedEffect
        // Any change to the eight keys restarts this effect with the current values of all of
        // them. Example: one tap on Rotate changes the rotation key from 0 to 90, and the source
        // is rendered again with rotationDegrees 90 while the filter, flip and text settings stay
        // as they were.
        previewBitmapState.value = watermarkEngine.renderEditedPhoto(
            source = source,
            rotationDegrees = rotationDegreesState.intValue,
            flipHorizontal = flipHorizontalState.value,
            filter = selectedFilterState.value,
            overlayText = overlayTextState.value,
            overlayTextColor = overlayTextColorState.intValue,
            overlayTextPositionIndex = overlayTextPositionState.intValue,
            overlayTextScale = overlayTextScaleState.floatValue
        )
    }

    // Padding for both system bars keeps the top bar and the bottom tab row clear of the status
    // and navigation bars. The testTag lets UI tests find the screen root.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("photo_editor_screen")
    ) {
        // SpaceBetween pins Cancel to the start edge and Done to the end edge, with the title in
        // the middle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel navigates without calling saveEdited, so any settings changed in this session
            // are dropped with the screen.
            IconButton(
                onClick = { navigateToGallery(viewModel) },
                modifier = Modifier.testTag("editor_cancel_button")
            ) {
                Icon(Icons.Default.Close, contentDescription = "Cancel", tint = Color.White)
            }
            Text(
                text = "Photo Editor",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = spaceGroteskFamily
            )
            // The same interaction source goes to the Button and to pressScale, so the modifier
            // reacts to the button's own press interactions.
            val saveInteractionSource = remember { MutableInteractionSource() }
            // The state holders are passed, not their values, so saveEdited can read the settings
            // as they are at the moment of the click.
            Button(
                onClick = {
                    saveEdited(
                        viewModel = viewModel,
                        entity = entity,
                        rotationDegrees = rotationDegreesState,
                        flipHorizontal = flipHorizontalState,
                        selectedFilter = selectedFilterState,
                        overlayText = overlayTextState,
                        overlayTextColor = overlayTextColorState,
                        overlayTextPosition = overlayTextPositionState,
                        overlayTextScale = overlayTextScaleState
                    )
                },
                interactionSource = saveInteractionSource,
                modifier = Modifier
                    .pressScale(saveInteractionSource, 0.93f)
                    .testTag("editor_save_button"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = CyberCyan
                )
            ) {
                Icon(Icons.Default.Check, contentDescription = "Save", tint = Color.Black)
                Spacer(Modifier.width(4.dp))
                Text("Done", fontWeight = FontWeight.Bold)
            }
        }

        // weight(1f) gives the preview box all the height the top bar and bottom panel leave over.
        // Center keeps the fitted image in the middle of that space.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            val preview = previewBitmapState.value
            if (preview != null) {
                // Only rotation, flip and filter go into the key given to PopOnChange. The
                // overlay-text settings are left out, so typing or changing the colour, position
                // or size leaves the key equal.
                val editKey = Triple(
                    rotationDegreesState.intValue,
                    flipHorizontalState.value,
                    selectedFilterState.value
                )
                PopOnChange(value = editKey, modifier = Modifier.fillMaxSize(), peakScale = 1.03f) {
                    EditedPhotoPreview(bitmap = preview)
                }
            } else {
                // The spinner shows for as long as previewBitmapState is null, for example while
                // the first load is still running.
                CircularProgressIndicator(color = CyberCyan)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(CyberCard)
                .border(0.5.dp, CyberBorder)
                .padding(14.dp)
        ) {
            // AnimatedContent passes the state it is drawing into the content lambda. Reading tab,
            // rather than activeTabState, keeps the outgoing panel showing its old controls while
            // the new one slides in.
            AnimatedContent(
                targetState = activeTabState.value,
                transitionSpec = { tabTransition(this) },
                label = "editor_panel_transition"
            ) { tab ->
                PhotoEditorTabContent(
                    rotationDegrees = rotationDegreesState,
                    flipHorizontal = flipHorizontalState,
                    selectedFilter = selectedFilterState,
                    overlayText = overlayTextState,
                    overlayTextColor = overlayTextColorState,
                    overlayTextPosition = overlayTextPositionState,
                    overlayTextScale = overlayTextScaleState,
                    tab = tab
                )
            }

            Spacer(Modifier.height(10.dp))
            // Each tab button writes activeTabState directly, and its selected flag compares
            // against the same holder. This means exactly one of the three tab buttons is
            // highlighted at any time.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                EditorTabItem(
                    icon = Icons.Default.Palette,
                    label = "Filters",
                    selected = activeTabState.value == EditorTab.FILTERS,
                    onClick = { activeTabState.value = EditorTab.FILTERS }
                )
                EditorTabItem(
                    icon = Icons.AutoMirrored.Filled.RotateRight,
                    label = "Transform",
                    selected = activeTabState.value == EditorTab.TRANSFORM,
                    onClick = { activeTabState.value = EditorTab.TRANSFORM }
                )
                EditorTabItem(
                    icon = Icons.Default.TextFields,
                    label = "Add Text",
                    selected = activeTabState.value == EditorTab.TEXT,
                    onClick = { activeTabState.value = EditorTab.TEXT }
                )
            }
        }
    }
}

/**
 * Shared by the Cancel button and the system back handler, so both leave the editor the same way.
 */
fun navigateToGallery(viewModel: InspectionViewModel) {
    viewModel.navigateTo(AppScreen.GALLERY)
}

/**
 * Source (unedited) bitmap.
 */
private fun getSourceBitmap(state: MutableState<Bitmap?>): Bitmap? = state.value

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

fun navigateToGalleryAfterSave(viewModel: InspectionViewModel) {
    viewModel.navigateTo(AppScreen.GALLERY)
}

/**
 * Reads each holder at the moment of the call and passes the values to saveEditedPhoto by
 * position, in the order rotation, flip, filter, text, colour, position, scale. That order has to
 * match saveEditedPhoto's parameters: rotation, colour and position are all Int, so swapping any
 * two of them would still compile.
 */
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
fun EditedPhotoPreview(bitmap: Bitmap) {
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "Edited Photo Preview",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit
    )
}

/**
 * Horizontal slide direction depending on tab ordinal.
 */
fun tabTransition(scope: AnimatedContentTransitionScope<EditorTab>): ContentTransform {
    // Worked example for a panel 400 px wide: going forward, the new panel enters from x = 100 (it
    // / 4) and the old one leaves towards x = -100. Going back, the signs swap. Both slides take
    // 200 ms, while the fade-in takes 180 ms and the fade-out 140 ms, so the old panel has faded
    // out before its slide finishes.
    val toIndex = scope.targetState.ordinal
    val fromIndex = scope.initialState.ordinal
    // The direction follows the EditorTab ordinals, not the order the tab buttons appear in the
    // row. An equal ordinal counts as forward.
    val forward = toIndex >= fromIndex

    return (slideInHorizontally(
        animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing),
        initialOffsetX = { if (forward) it / 4 else -it / 4 }
    ) + fadeIn(animationSpec = tween(180))) togetherWith (slideOutHorizontally(
        animationSpec = tween(durationMillis = 200, easing = FastOutSlowInEasing),
        targetOffsetX = { if (forward) -it / 4 else it / 4 }
    ) + fadeOut(animationSpec = tween(140)))
}

// Content of each editor tab, shown inside the animated tab switcher.
@Composable
fun PhotoEditorTabContent(
    rotationDegrees: MutableIntState,
    flipHorizontal: MutableState<Boolean>,
    selectedFilter: MutableState<PhotoFilterPreset>,
    overlayText: MutableState<String>,
    overlayTextColor: MutableIntState,
    overlayTextPosition: MutableIntState,
    overlayTextScale: MutableFloatState,
    tab: EditorTab
) {
    // Each branch writes straight to the holders it was given. The screen's render effect is keyed
    // on their values, so every write leads to a new preview without any callback.
    when (tab) {
            EditorTab.TRANSFORM -> {
                // Animated visual feedback for Transform tab
                val animatedIconRotation by animateFloatAsState(
                    targetValue = rotationDegrees.intValue.toFloat(),
                    animationSpec = AppMotion.snappySpring,
                    label = "rotate_icon_angle"
                )
                // scaleX moves between 1 and -1, so partway through the spring the icon narrows to
                // nothing and widens again mirrored. This matches the flip that will be applied to
                // the photo.
                val animatedFlipScaleX by animateFloatAsState(
                    targetValue = if (flipHorizontal.value) -1f else 1f,
                    animationSpec = AppMotion.snappySpring,
                    label = "flip_icon_scale"
                )
                // The Flip icon's tint also marks its on state: cyan while flipped, white
                // otherwise.
                val animatedFlipContentColor by animateColorAsState(
                    targetValue = if (flipHorizontal.value) CyberCyan else Color.White,
                    animationSpec = tween(180),
                    label = "flip_tint"
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Rotate 90° with subtle interactive bounce
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .bounceClick(scale = 0.90f) {
                                // Rotation stays within 0, 90, 180 and 270. From 270, (270 + 90) %
                                // 360 gives 0, so the fifth tap returns the photo to its original
                                // orientation.
                                rotationDegrees.intValue = (rotationDegrees.intValue + 90) % 360
                            }
                            .padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.RotateRight,
                            contentDescription = "Rotate 90°",
                            tint = CyberCyan,
                            modifier = Modifier
                                .size(26.dp)
                                .graphicsLayer {
                                    // The angle is read inside the graphicsLayer block, so the
                                    // spinning icon only updates its layer on each animation frame
                                    // and does not rebuild the Column.
                                    rotationZ = animatedIconRotation
                                }
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Rotate 90°",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontFamily = spaceGroteskFamily
                        )
                    }

                    // Flip Horizontal with fluid scale flip and cyan highlight
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .bounceClick(scale = 0.90f) { flipHorizontal.value = !flipHorizontal.value }
                            .padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.Flip,
                            contentDescription = "Flip Horizontal",
                            tint = animatedFlipContentColor,
                            modifier = Modifier
                                .size(26.dp)
                                .graphicsLayer {
                                    scaleX = animatedFlipScaleX
                                }
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Flip",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontFamily = spaceGroteskFamily
                        )
                    }
                }
            }

            EditorTab.FILTERS -> {
                // Animated visual feedback inside filter selection chips
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One chip per PhotoFilterPreset entry, in declaration order, and the row
                    // scrolls sideways when the chips are wider than the panel. Each chip calls
                    // its two colour animations in the same order on every composition, which is
                    // needed to match them to the right preset, and a fixed entries list provides
                    // that.
                    PhotoFilterPreset.entries.forEach { preset ->
                        val isSelected = selectedFilter.value == preset
                        val animatedChipBg by animateColorAsState(
                            targetValue = if (isSelected) CyberCyan else Color(0xFF1E293B),
                            animationSpec = tween(180),
                            label = "filter_bg"
                        )
                        val animatedChipText by animateColorAsState(
                            targetValue = if (isSelected) CyberDarkBg else Color.White,
                            animationSpec = tween(180),
                            label = "filter_text"
                        )

                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(animatedChipBg)
                                .bounceClick(scale = 0.92f) { selectedFilter.value = preset }
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                        ) {
                            Text(
                                preset.label,
                                color = animatedChipText,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = spaceGroteskFamily
                            )
                        }
                    }
                }
            }

            EditorTab.TEXT -> {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Every keystroke writes overlayText, and that value is a key of the render
                    // effect, so the preview is re-rendered as the caption is typed.
                    OutlinedTextField(
                        value = overlayText.value,
                        onValueChange = { overlayText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Overlay Text") },
                        placeholder = { Text("Type something...") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = CyberCyan,
                            unfocusedBorderColor = CyberBorder,
                        )
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Color swatches for the overlay text, the selected one scaled up and outlined
                            for (swatchColor in listOf(
                                0xFFFFFFFF.toInt(),
                                0xFFFFFF00.toInt(),
                                0xFF00FFFF.toInt(),
                                0xFFFF0000.toInt(),
                                0xFF00FF00.toInt()
                            )) {
                                // Colours are compared as ARGB Ints. A value that matches none of
                                // the five swatches leaves every swatch unoutlined.
                                val isSelected = overlayTextColor.intValue == swatchColor
                                val animatedScale by animateFloatAsState(
                                    targetValue = if (isSelected) 1.18f else 1.0f,
                                    animationSpec = AppMotion.bouncySpring,
                                    label = "swatch_scale"
                                )
                                val borderWidth = if (isSelected) 2.5.dp else 1.dp
                                val borderColor = if (isSelected) CyberCyan else Color(
                                    0xFF475569
                                )

                                Box(
                                    modifier = Modifier
                                        .size(26.dp)
                                        .graphicsLayer {
                                            scaleX = animatedScale
                                            scaleY = animatedScale
                                        }
                                        .clip(CircleShape)
                                        .background(Color(swatchColor))
                                        .border(borderWidth, borderColor, CircleShape)
                                        .bounceClick(scale = 0.88f) { overlayTextColor.intValue = swatchColor }
                                )
                            }
                        }

                        // Animated Position Chips
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The list index is what gets stored as the position, so 0 is Top, 1
                            // is Mid and 2 is Bot. This same number reaches renderEditedPhoto as
                            // overlayTextPositionIndex.
                            listOf("Top", "Mid", "Bot").forEachIndexed { idx, label ->
                                val isSelected = overlayTextPosition.intValue == idx
                                val animatedChipBg by animateColorAsState(
                                    targetValue = if (isSelected) CyberCyan else Color(0xFF1E293B),
                                    animationSpec = tween(160),
                                    label = "pos_bg"
                                )
                                val animatedChipText by animateColorAsState(
                                    targetValue = if (isSelected) CyberDarkBg else Color.White,
                                    animationSpec = tween(160),
                                    label = "pos_text"
                                )

                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(animatedChipBg)
                                        .bounceClick(scale = 0.90f) {
                                            overlayTextPosition.intValue = idx
                                        }
                                        .padding(horizontal = 8.dp, vertical = 4.dp)
                                ) {
                                    Text(
                                        label,
                                        color = animatedChipText,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = robotoMonoFamily
                                    )
                                }
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Size", color = Color(0xFF94A3B8), fontSize = 11.sp)
                        // Slider keeps its value within 0.7..1.8, and the default of 1.0 falls
                        // inside that range. Each drag step writes overlayTextScale, a render key,
                        // so the preview follows the thumb.
                        Slider(
                            value = overlayTextScale.floatValue,
                            onValueChange = { overlayTextScale.floatValue = it },
                            modifier = Modifier.weight(1f),
                            valueRange = 0.7f..1.8f,
                            colors = SliderDefaults.colors(
                                thumbColor = CyberCyan,
                                activeTrackColor = CyberCyan
                            )
                        )
                    }
                }
            }
        }
}

// Helpers that read and update the editor state, the graphics-layer and colour
// lookups used by the editor controls, and the tab item composable.
private fun animatedIconRotationValue(animatedIconRotation: State<Float>): Float = animatedIconRotation.value

/**
 * Uses the same modulo step as the Rotate 90° control, so 270 wraps round to 0.
 */
internal fun rotateClockwise(rotationDegrees: MutableIntState) { rotationDegrees.intValue = (rotationDegrees.intValue + 90) % 360 }
/**
 * Copies the animated angle into the layer's rotationZ, as the Rotate icon's graphicsLayer block
 * does.
 */
internal fun applyIconRotation(animatedIconRotation: State<Float>, graphicsLayer: GraphicsLayerScope) { graphicsLayer.rotationZ = animatedIconRotationValue(animatedIconRotation) }
/**
 * Toggling twice returns the holder to its earlier value.
 */
internal fun toggleFlipHorizontal(flipHorizontal: MutableState<Boolean>) { flipHorizontal.value = !flipHorizontal.value }
private fun animatedFlipScaleXValue(animatedFlipScaleX: State<Float>): Float = animatedFlipScaleX.value

/**
 * Copies the animated value, between 1 and -1, into scaleX, as the Flip icon's graphicsLayer block
 * does.
 */
internal fun applyFlipScaleX(animatedFlipScaleX: State<Float>, graphicsLayer: GraphicsLayerScope) { graphicsLayer.scaleX = animatedFlipScaleXValue(animatedFlipScaleX) }
private fun flipTintValue(flipTint: State<Color>): ULong = flipTint.value.value

private fun chipBackgroundValue(chipBg: State<Color>): ULong = chipBg.value.value

private fun chipTextValue(chipText: State<Color>): ULong = chipText.value.value

internal fun selectFilter(preset: PhotoFilterPreset, selectedFilter: MutableState<PhotoFilterPreset>) { selectedFilter.value = preset }
internal fun updateOverlayText(overlayText: MutableState<String>, text: String) { overlayText.value = text }
private fun swatchScaleValue(swatchScale: State<Float>): Float = swatchScale.value

/**
 * Writes the same factor to both axes, so the swatch grows evenly rather than stretching in one
 * direction.
 */
internal fun applySwatchScale(swatchScale: State<Float>, graphicsLayer: GraphicsLayerScope) { graphicsLayer.scaleX = swatchScaleValue(swatchScale); graphicsLayer.scaleY = swatchScaleValue(swatchScale) }
/**
 * Stores the Int colour that the swatch comparison and the render effect both read.
 */
internal fun selectOverlayColor(color: Int, overlayTextColor: MutableIntState) { overlayTextColor.intValue = color }
private fun positionBackgroundValue(posBg: State<Color>): ULong = posBg.value.value

private fun positionTextValue(posText: State<Color>): ULong = posText.value.value

/**
 * Writes the index in the same form as the position chips, where 0 is Top, 1 is Mid and 2 is Bot.
 */
internal fun selectOverlayPosition(idx: Int, overlayTextPosition: MutableIntState) { overlayTextPosition.intValue = idx }
internal fun selectOverlayTextScale(overlayTextScale: MutableFloatState, value: Float) { overlayTextScale.floatValue = value }
/**
 * These three selectors write the same values as the onClick lambdas of the tab buttons.
 */
internal fun selectFiltersTab(activeTab: MutableState<EditorTab>) { activeTab.value = EditorTab.FILTERS }
internal fun selectTransformTab(activeTab: MutableState<EditorTab>) { activeTab.value = EditorTab.TRANSFORM }
internal fun selectTextTab(activeTab: MutableState<EditorTab>) { activeTab.value = EditorTab.TEXT }

/**
 * A single tab button with an icon, a label and an underline bar. Its colour and bar width both
 * animate from the selected flag, so switching tabs cross-fades the highlight between two buttons.
 */
@Composable
private fun EditorTabItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val itemColor by animateColorAsState(
        targetValue = if (selected) CyberCyan else Color(0xFF94A3B8),
        animationSpec = tween(180),
        label = "editor_tab_color"
    )
    // The underline animates between 0 and 24 dp. At 0 dp the Box below has no width, so
    // unselected tabs show no bar even though the Box is always composed.
    val indicatorWidth by animateDpAsState(
        targetValue = if (selected) 24.dp else 0.dp,
        animationSpec = AppMotion.quickDpSpring,
        label = "editor_tab_indicator"
    )
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .bounceClick(scale = 0.90f, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(20.dp), tint = itemColor)
        // Bold weight is switched instantly, while the colour fades over 180 ms.
        Text(text = label, color = itemColor, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, fontFamily = spaceGroteskFamily)
        Spacer(Modifier.height(3.dp))
        Box(Modifier.width(indicatorWidth).height(2.5.dp).clip(RoundedCornerShape(2.dp)).background(CyberCyan))
    }
}
