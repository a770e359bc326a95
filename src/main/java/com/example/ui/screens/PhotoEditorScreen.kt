package com.example.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.PhotoFilterPreset
import com.example.data.watermark.WatermarkEngine
import com.example.ui.components.PopOnChange
import com.example.ui.components.pressScale
import com.example.ui.theme.cyberBorder
import com.example.ui.theme.cyberCard
import com.example.ui.theme.cyberCyan
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the editor for uiState.editingEntity and returns to the gallery when there is none. The
 * preview is rebuilt from the source bitmap after every change to a setting.
 */
@Composable
fun PhotoEditorScreen(
    viewModel: InspectionViewModel,
    uiState: UiState,
    modifier: Modifier = Modifier
) {
    val entity = uiState.editingEntity
    // With no entity, the screen asks once to navigate to the gallery and returns before any other
    // state or UI is created.
    if (entity == null) {
        LaunchedEffect(Unit) {
            viewModel.navigateTo(AppScreen.GALLERY)
        }
        return
    }

    val context = LocalContext.current
    // The engine is remembered so recomposition does not build a new one for every render.
    val watermarkEngine = remember { WatermarkEngine(context) }

    // System back is routed to navigateToGallery instead of the default back behaviour.
    BackHandler {
        navigateToGallery(viewModel)
    }

    val sourceBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    val previewBitmapState = remember { mutableStateOf<Bitmap?>(null) }

    // Edit settings use remember, not rememberSaveable, so they reset if the activity is
    // recreated.
    val activeTabState = remember { mutableStateOf(EditorTab.FILTERS) }
    val rotationDegreesState = remember { mutableIntStateOf(0) }
    val flipHorizontalState = remember { mutableStateOf(false) }
    val selectedFilterState = remember { mutableStateOf(PhotoFilterPreset.ORIGINAL) }

    val overlayTextState = remember { mutableStateOf("") }
    // As a signed Int, the ARGB value 0xFFFFFFFF is -1.
    val overlayTextColorState = remember { mutableIntStateOf(-1) } // opaque white ARGB
    val overlayTextPositionState = remember { mutableIntStateOf(0) }
    val overlayTextScaleState = remember { mutableFloatStateOf(1.0f) }

    // Keyed on watermarkedPath, so the bitmaps load again only when that path changes. Decoding
    // runs on the IO dispatcher, off the main thread.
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
        // Until the source has loaded, nothing is rendered. The source is a key of this effect, so
        // it runs again once the source arrives.
        val source = sourceBitmapState.value ?: return@LaunchedEffect
        val rendered = watermarkEngine.renderEditedPhoto(
            source = source,
            rotationDegrees = rotationDegreesState.intValue,
            flipHorizontal = flipHorizontalState.value,
            filter = selectedFilterState.value,
            overlayText = overlayTextState.value,
            overlayTextColor = overlayTextColorState.intValue,
            overlayTextPositionIndex = overlayTextPositionState.intValue,
            overlayTextScale = overlayTextScaleState.floatValue
        )
        // The old preview stays on screen until the new render replaces it, so the spinner shows
        // only before the first render.
        previewBitmapState.value = rendered
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("photo_editor_screen")
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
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
            // The same interaction source goes to the Button and to pressScale, so the scale
            // follows the button's own presses.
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
                    containerColor = cyberCyan
                )
            ) {
                Icon(Icons.Default.Check, contentDescription = "Save", tint = Color.Black)
                Spacer(Modifier.width(4.dp))
                Text("Done", fontWeight = FontWeight.Bold)
            }
        }

        // weight(1f) gives the preview all the height left after the top bar and the edit panel.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            val preview = previewBitmapState.value
            if (preview != null) {
                // Only rotation, flip and filter are in the key. Text edits update the preview
                // without the pop animation, so typing does not pulse the image on each keystroke.
                val editKey = Triple(
                    rotationDegreesState.intValue,
                    flipHorizontalState.value,
                    selectedFilterState.value
                )
                PopOnChange(value = editKey, modifier = Modifier.fillMaxSize(), scale = 1.03f) {
                    EditedPhotoPreview(bmp = preview)
                }
            } else {
                CircularProgressIndicator(color = cyberCyan)
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(cyberCard)
                .border(0.5.dp, cyberBorder)
                .padding(14.dp)
        ) {
            // AnimatedContent passes each tab into its own content, so the outgoing panel keeps
            // showing its old tab while the transition runs.
            val currentTab = activeTabState.value

            AnimatedContent(
                targetState = currentTab,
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
