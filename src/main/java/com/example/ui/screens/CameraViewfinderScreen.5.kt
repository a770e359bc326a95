package com.example.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.model.CaptureMode
import com.example.ui.components.bounceClick
import com.example.ui.theme.GlassBorderSubtle
import com.example.ui.theme.ProGold
import com.example.ui.theme.ProGoldFill
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.theme.StatusDanger
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState

/**
 * This is an extension on AnimatedContentScope, so it only runs inside an AnimatedContent block.
 * The switch between the recording chip and the mode switcher happens there, keyed on
 * recordingActive.
 */
@Composable
private fun AnimatedContentScope.CameraViewfinderAnimatedContent(
    uiState: UiState,
    viewModel: InspectionViewModel,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasAudioPermissionState: MutableState<Boolean>,
    recordingActive: Boolean,
) {
    if (recordingActive) {
        // Paused uses gold fill, border and counter text. Live recording uses a dark fill, a
        // subtle border and a danger-colored counter.
        val isPaused = uiState.isRecordingPaused
        // Recording chip: clip counter plus paused / multishot hint
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The clip and the border use the same 18 dp shape, so the outline follows the clipped
            // background corners. Changing one without the other misaligns them.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (isPaused) ProGoldFill else Color(0xFF12161E))
                    .border(1.dp, if (isPaused) ProGold else GlassBorderSubtle, RoundedCornerShape(18.dp))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This shows the current segment count, for example "CLIP 3" after three segments.
                Text(
                    text = "CLIP ${uiState.recordingSegmentCount}",
                    color = if (isPaused) ProGold else StatusDanger,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = robotoMonoFamily
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (isPaused) {
                        stringResource(R.string.video_paused_hint)
                    } else {
                        stringResource(R.string.video_multishot_hint)
                    },
                    color = if (isPaused) Color.White else Color(0xFFCBD5E1),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = spaceGroteskFamily
                )
            }
        }
    } else {
        // ── Capture mode switcher ─────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xFF0A0C10))
                    .border(1.2.dp, Color(0xCCFFFFFF), RoundedCornerShape(24.dp))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tab order follows the enum declaration order, and a new CaptureMode constant
                // gets a tab without further changes here.
                CaptureMode.entries.forEach { mode ->
                    val isSelected = uiState.captureMode == mode
                    // Each tab keeps three color animations, keyed by position inside the loop.
                    // This stays stable only because CaptureMode.entries never changes at runtime.
                    // All three use the same 180 ms tween so text, fill and border change
                    // together.
                    val tabColor by animateColorAsState(
                        targetValue = if (isSelected) ProGold else Color(0xFFB4BDCB),
                        animationSpec = tween(180),
                        label = "mode_tab_color"
                    )
                    val tabBg by animateColorAsState(
                        targetValue = if (isSelected) ProGoldFill else Color.Transparent,
                        animationSpec = tween(180),
                        label = "mode_tab_bg"
                    )
                    // When a tab is unselected, its fill and border fade to transparent, so the
                    // container's dark background shows through.
                    val tabBorder by animateColorAsState(
                        targetValue = if (isSelected) ProGold else Color.Transparent,
                        animationSpec = tween(180),
                        label = "mode_tab_border"
                    )
                    // Clicks are disabled while uiState.isRecordingVideo is true, so the mode
                    // cannot change mid-recording. The click lambda is remembered per (viewModel,
                    // mode), so recompositions reuse it. The test tag comes from the enum name,
                    // for example "mode_pro_button" for PRO.
                    Text(
                        text = mode.label,
                        color = tabColor,
                        fontSize = 12.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                        fontFamily = spaceGroteskFamily,
                        letterSpacing = 0.6.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(tabBg)
                            .border(1.dp, tabBorder, RoundedCornerShape(20.dp))
                            .bounceClick(
                                !uiState.isRecordingVideo,
                                0.92f,
                                onClick = remember(viewModel, mode) {
                                    {
                                        viewModel.setCaptureMode(mode)
                                        // Pro-mode selection prompts immediate camera permission.
                                        if (mode == CaptureMode.PRO) viewModel.ensureCameraPermissionForPro()
                                    }
                                }
                            )
                            .padding(horizontal = 20.dp, vertical = 6.dp)
                            .testTag("mode_${mode.name.lowercase()}_button")
                    )
                }
            }

            // Inline record controls, revealed to the right of the tab bar only in video mode.
            AnimatedVisibility(
                visible = uiState.captureMode == CaptureMode.VIDEO,
                enter = fadeIn(animationSpec = tween(durationMillis = 180), initialAlpha = 0.0f) +
                        expandHorizontally(animationSpec = tween(200)),
                exit = fadeOut(animationSpec = tween(140), targetAlpha = 0.0f) +
                        shrinkHorizontally(animationSpec = tween(160))
            ) {
                // recordingControls needs an AnimatedVisibilityScope receiver, so it can only be
                // called here, inside the AnimatedVisibility content.
                recordingControls(uiState, permissionLauncher, viewModel, hasAudioPermissionState)
            }
        }
    }
}

/**
 * The receiver limits callers to AnimatedVisibility content, so these controls take part in the
 * enclosing enter and exit transition.
 */
@Composable fun AnimatedVisibilityScope.recordingControls(
    uiState: UiState,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: InspectionViewModel,
    hasAudioPermissionState: MutableState<Boolean>,
) {
}
