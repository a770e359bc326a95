package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.PulsingDot
import com.example.ui.theme.ProGold
import com.example.ui.theme.ProGoldFill
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.viewmodel.UiState
import java.util.Locale

// Recording status pill, with its elapsed time, paused state and segment count.

@Composable
private fun AnimatedVisibilityScope.RecordingStatusPill(uiState: UiState) {
    // Minutes are not wrapped into hours. For example, 3725 s shows as 62:05, and %02d only sets a
    // minimum width, so three-digit minutes print in full.
    val mins = uiState.recordingDurationSeconds / 60
    val secs = uiState.recordingDurationSeconds % 60
    val isPaused = uiState.isRecordingPaused

    // Background and border share the same 200 ms tween, so they fade together on pause and
    // resume.
    val pillBg by animateColorAsState(
        targetValue = if (isPaused) Color(0xE61A1609) else Color(0xCCDC2626),
        animationSpec = tween(200),
        label = "rec_pill_bg"
    )
    val pillBorder by animateColorAsState(
        targetValue = if (isPaused) ProGold else Color(0x55FFFFFF),
        animationSpec = tween(200),
        label = "rec_pill_border"
    )

    // Clipping before background makes the fill follow the rounded corners, and the border reuses
    // the same 18 dp shape.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(pillBg)
            .border(1.2.dp, pillBorder, RoundedCornerShape(18.dp))
            .padding(horizontal = 13.dp, vertical = 6.dp)
            .testTag("video_recording_status_pill"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isPaused) {
            Icon(
                imageVector = Icons.Default.Pause,
                contentDescription = "Recording Paused",
                modifier = Modifier.size(13.dp),
                tint = ProGold
            )
        } else {
            PulsingDot(Color.White, 8.dp)
        }
        // This gap follows either the pause icon or the dot, so the text position stays consistent
        // in both states.
        Spacer(Modifier.width(7.dp))

        // Locale.US keeps the digits ASCII whatever the device locale is. The monospace font keeps
        // the label the same width as seconds tick, so the pill does not jitter. For example, 125
        // s gives "REC 02:05".
        val s = String.format(
            Locale.US,
            "%s %02d:%02d",
            if (isPaused) "PAUSED" else "REC",
            mins, secs
        )

        Text(
            text = s,
            color = if (isPaused) ProGold else Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = robotoMonoFamily
        )
        // The badge is hidden for zero or one segment, so a single uninterrupted take shows no
        // clip count.
        if (uiState.recordingSegmentCount > 1) {
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isPaused) ProGoldFill else Color(0x40000000))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    "CLIP ${uiState.recordingSegmentCount}",
                    color = if (isPaused) ProGold else Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = robotoMonoFamily
                )
            }
        }
    }
}
