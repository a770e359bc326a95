package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.QuickControlsPanel
import com.example.ui.theme.TextDarkGray
import com.example.ui.theme.TextGray
import com.example.ui.theme.CyberBorder
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState

// Quick-controls content shown in the viewfinder, the add-text field and related handlers.

private fun onUpgradeClick(hapticFeedback: HapticFeedback, viewModel: InspectionViewModel) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    viewModel.openPaywall()
}

/**
 * As an AnimatedVisibilityScope extension, this can only be called inside AnimatedVisibility
 * content.
 */
@Composable
private fun AnimatedVisibilityScope.QuickControlsContent(
    uiState: UiState,
    viewModel: InspectionViewModel
) {
    // The first five arguments are positional, so their order must match QuickControlsPanel's
    // parameters. Sound and level are adjacent Booleans, and swapping them would still compile.
    QuickControlsPanel(
        uiState.aspectRatio,
        uiState.gridMode,
        uiState.timerOption,
        uiState.isShutterSoundEnabled,
        uiState.isCameraLevelEnabled,
        onAspectClick = viewModel::cycleAspectRatio,
        onGridClick = viewModel::cycleGridMode,
        onTimerClick = viewModel::cycleTimerOption,
        onSoundClick = viewModel::toggleShutterSound,
        onCameraLevelClick = viewModel::toggleCameraLevel,
        onSettingsClick = {
            viewModel.collapseProTools()
            viewModel.navigateTo(AppScreen.SETTINGS)
        },
        modifier = Modifier.padding(top = 10.dp)
    )
}

/**
 * This only hides the dialog. The draft text is left as it is.
 */
private fun dismissAddTextDialog(showAddTextDialog: MutableState<Boolean>) {
    showAddTextDialog.value = false
}

@Composable
private fun AddTextFields(draftText: MutableState<String>) {
    Column {
        Text(
            "This text will appear on your captured photo and GPS watermark note.",
            color = Color(0xFF94A3B8),
            fontSize = 12.sp,
            fontFamily = spaceGroteskFamily
        )
        Spacer(Modifier.height(10.dp))
        // The field is fully controlled by the caller-owned draftText. maxLines = 3 limits the
        // visible height but does not cap how much can be typed. Tests look the field up by the
        // "add_text_input" tag.
        OutlinedTextField(
            value = draftText.value,
            onValueChange = { draftText.value = it },
            modifier = Modifier.fillMaxWidth().testTag("add_text_input"),
            placeholder = { Text("e.g., North side, Zone A", color = TextDarkGray) },
            trailingIcon = {
                if (draftText.value.isNotEmpty()) {
                    // This clear button only exists while the draft is non-empty. Setting the
                    // draft to "" removes the button on the next recomposition.
                    IconButton(onClick = { draftText.value = "" }) {
                        Icon(Icons.Default.Clear, "Clear", tint = TextGray)
                    }
                }
            },
            maxLines = 3,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = CyberCyan,
                unfocusedBorderColor = CyberBorder
            )
        )
    }
}
