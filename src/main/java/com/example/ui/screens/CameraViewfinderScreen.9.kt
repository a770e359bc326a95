package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.components.bounceClick
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState

/**
 * State-driven tint + rotation for the Tools icon. The rotation is read inside
 * the icon's own graphicsLayer block.
 */
@Composable
private fun ToolsIcon(
    uiState: UiState,
    toolsRotation: androidx.compose.runtime.State<Float>,
    toolsTint: androidx.compose.runtime.State<androidx.compose.ui.graphics.Color>
) {
    // Rotation is read inside graphicsLayer, so each animation frame only updates the layer and
    // does not recompose the icon. Tint is read during composition, so its changes do recompose.
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Tune,
        contentDescription = if (uiState.isProToolsExpanded) "Collapse Camera Tools" else "Expand Camera Tools",
        modifier = Modifier
            .size(21.dp)
            .graphicsLayer { rotationZ = toolsRotation.value },
        tint = toolsTint.value
    )
}

@Composable
fun AnimatedVisibilityScope.TrialStatusPill(
    hapticFeedback: HapticFeedback,
    viewModel: InspectionViewModel,
    uiState: UiState
) {
    // RoundedCornerShape caps each corner at half the shorter side, so 999.dp gives fully rounded
    // ends at any height.
    val pillShape = RoundedCornerShape(999.dp)
    // The 48dp outer Box carries the click, so the whole 48dp height responds to taps even though
    // the visible pill is shorter.
    Box(
        modifier = Modifier
            .height(48.dp)
            .bounceClick(scale = 0.95f) { trialStatusClick(hapticFeedback, viewModel) }
            .testTag("trial_status_pill"),
        contentAlignment = Alignment.Center
    ) {
        // Clip comes before background so the fill follows the pill shape. Padding comes last so
        // the inset sits inside the fill and border. The 0xB8 alpha is 184/255, about 72% opaque.
        Row(
            modifier = Modifier
                .clip(pillShape)
                .background(Color(0xB8090B10))
                .border(1.dp, Color(0x26FFFFFF), pillShape)
                .padding(start = 12.dp, end = 6.dp, top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // maxLines = 1 keeps the pill one line tall. Text too long for the width is clipped
            // rather than wrapped.
            Text(
                text = "Free Trial: ${uiState.freePhotosRemaining}/10 Photos • ${uiState.freeVideosRemaining}/1 Video left",
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = spaceGroteskFamily,
                maxLines = 1
            )
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0xFF2563EB))
                    .padding(horizontal = 9.dp, vertical = 3.dp)
                    .testTag("trial_upgrade_chip")
            ) {
                Text(
                    text = stringResource(R.string.trial_upgrade_chip),
                    color = Color.White,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = spaceGroteskFamily
                )
            }
        }
    }
}
