package com.example.ui.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CaptureMode
import com.example.ui.components.bounceClick
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.StatusVerified
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState

@Composable
fun CaptureModeTabSelector(
    activeMode: CaptureMode,
    inspectionViewModel: InspectionViewModel
) {
    val modes = listOf(CaptureMode.IMAGE, CaptureMode.VIDEO)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.58f))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        modes.forEach { modeItem ->
            val isSelected = activeMode == modeItem
            // Each of these animated states is tied to its place in the loop. The fixed order of
            // modes keeps every state with the same tab across recompositions.
            val tabBg = animateColorAsState(
                targetValue = if (isSelected) {
                    StatusVerified.copy(alpha = 0.18f)
                } else {
                    Color.Transparent
                },
                animationSpec = tween(180),
                label = "tab_bg"
            )
            val tabBorder = animateColorAsState(
                targetValue = if (isSelected) StatusVerified else Color.White.copy(alpha = 0.36f),
                animationSpec = tween(180),
                label = "tab_border"
            )
            val tabColor = animateColorAsState(
                targetValue = if (isSelected) StatusVerified else Color.White,
                animationSpec = tween(180),
                label = "tab_color"
            )

            // Clipping comes before the background so the fill takes the rounded corners, and the
            // border is drawn with the same shape. The click is applied before the padding so the
            // whole pill responds to taps.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(tabBg.value)
                    .border(1.dp, tabBorder.value, RoundedCornerShape(18.dp))
                    .bounceClick(onClick = { inspectionViewModel.setCaptureMode(modeItem) })
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (modeItem == CaptureMode.IMAGE) "PHOTO" else "VIDEO",
                    color = tabColor.value,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = spaceGroteskFamily
                )
            }
        }
    }
}

@Composable
fun AnimatedVisibilityScope.VoiceToggleButton(
    currentUiState: UiState,
    audioLauncher: ManagedActivityResultLauncher<Array<String>, Boolean>,
    inspectionViewModel: InspectionViewModel,
    hasAudioPermission: MutableState<Boolean>
) {
    // Translucent green when recording audio, translucent red when muted
    val voiceBg = animateColorAsState(
        targetValue = if (currentUiState.recordAudioEnabled) {
            Color(0x2E22C55E)
        } else {
            Color(0x2EFF3D71)
        },
        animationSpec = tween(180),
        label = "voice_bg"
    )
    // One animated accent drives both the border and the icon tint, so they change color together
    // in 180 ms.
    val voiceAccent = animateColorAsState(
        targetValue = if (currentUiState.recordAudioEnabled) StatusVerified else StatusDanger,
        animationSpec = tween(180),
        label = "voice_accent"
    )

    // Taps are disabled while video is recording, so the audio setting cannot change during a
    // recording. The click sits before the padding, so the padded area is tappable too.
    Row(
        modifier = Modifier
            .padding(start = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(voiceBg.value)
            .border(1.dp, voiceAccent.value, RoundedCornerShape(16.dp))
            .bounceClick(
                scale = 0.92f,
                enabled = !currentUiState.isRecordingVideo,
                onClick = {
                    // Ask for the microphone permission first; only toggle once it is granted
                    if (!hasAudioPermission.value) {
                        // With the permission missing, this tap only opens the system request and
                        // leaves the audio setting unchanged.
                        audioLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                    } else {
                        inspectionViewModel.toggleRecordAudio()
                    }
                }
            )
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .testTag("voice_record_toggle_button"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = if (currentUiState.recordAudioEnabled) Icons.Default.Mic else Icons.Default.MicOff,
            contentDescription = "Voice Record Toggle",
            modifier = Modifier.size(13.dp),
            tint = voiceAccent.value
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = if (currentUiState.recordAudioEnabled) "Voice" else "Muted",
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = spaceGroteskFamily
        )
    }
}

fun AnimatedContentTransitionScope<CaptureMode?>.videoRecordTransition(): ContentTransform {
    // togetherWith runs the enter and exit transitions at once. New content fades in over 200 ms
    // while scaling from 92% to full size over 220 ms. Old content fades out and shrinks to 94%
    // over 150 ms, so it is gone before the new content settles.
    return (fadeIn(animationSpec = tween(200), initialAlpha = 0.0f) +
            scaleIn(initialScale = 0.92f, animationSpec = tween(220))) togetherWith
            (fadeOut(animationSpec = tween(150), targetAlpha = 0.0f) +
             scaleOut(targetScale = 0.94f, animationSpec = tween(150)))
}
