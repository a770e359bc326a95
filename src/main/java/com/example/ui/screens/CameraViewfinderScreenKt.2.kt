package com.example.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState

// Dimmed full-screen overlay showing the capture countdown with a cancel button.
@Composable
private fun AnimatedVisibilityScope.CountdownOverlay(uiState: UiState, viewModel: InspectionViewModel) {
    // 0x55 alpha is about 33% black, so the viewfinder stays visible behind the count.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x55000000)),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Keyed on countdownRemaining, so every change replays the pop, including a change to
            // null, which renders an empty string. The 140 ms exit finishes before the 220 ms
            // enter.
            AnimatedContent(
                targetState = uiState.countdownRemaining,
                transitionSpec = {
                    // Each new number pops in from a larger scale and shrinks away on exit.
                    (scaleIn(
                        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
                        initialScale = 1.45f
                    ) + fadeIn(animationSpec = tween(durationMillis = 180))) togetherWith
                        (scaleOut(
                            animationSpec = tween(durationMillis = 140),
                            targetScale = 0.72f
                        ) + fadeOut(animationSpec = tween(durationMillis = 140)))
                },
                label = "countdown_pop"
            ) { remaining ->
                Text(text = remaining?.toString().orEmpty(), color = Color.White)
            }
            // The overlay has no visibility state of its own; it disappears only when the caller's
            // AnimatedVisibility reacts to the view model's state.
            TextButton(onClick = { viewModel.cancelCountdown() }) {
                Text(text = "Cancel", color = Color.White)
            }
        }
    }
}

private fun onZoomPresetSelected(hapticFeedback: HapticFeedback, viewModel: InspectionViewModel, ratio: Float) {
    // Fires on every tap, before and regardless of what setZoomPreset does with the ratio.
    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    viewModel.setZoomPreset(ratio)
}

private fun openAddTextDialog(showAddTextDialog: MutableState<Boolean>) {
    showAddTextDialog.value = true
}
