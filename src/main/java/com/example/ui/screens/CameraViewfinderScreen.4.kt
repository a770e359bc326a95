package com.example.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.ProGold
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState

// ── Manual Focus Slider ────────────────────────────────────────────────

@Composable
private fun AnimatedVisibilityScope.ManualFocusContent(
    uiState: UiState,
    viewModel: InspectionViewModel
) {
    // clip comes before background so the fill keeps the 14.dp rounded corners. The outer padding
    // sets the pill in from the screen edges, and the inner padding keeps the content off the
    // border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(com.example.ui.theme.GlassHudDark)
            .border(1.dp, com.example.ui.theme.GlassBorderSubtle, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "MF",
            color = ProGold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = com.example.ui.theme.robotoMonoFamily
        )
        Spacer(Modifier.width(8.dp))
        Text(text = "Near", color = Color(0xFF94A3B8), fontSize = 10.sp)
        // No valueRange is set, so the slider uses the default 0f..1f: the "Near" label marks 0
        // and "∞" marks 1. The thumb follows uiState.manualFocusRatio, so it moves only when the
        // view model updates that state. weight(1f) gives the slider whatever width the labels
        // leave.
        Slider(
            value = uiState.manualFocusRatio,
            onValueChange = { viewModel.setManualFocusRatio(it) },
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = ProGold,
                activeTrackColor = ProGold
            )
        )
        Text(text = "∞", color = Color(0xFF94A3B8), fontSize = 12.sp)
    }
}

private val AnimatedContentTransitionScope<*>.manualFocusTransition: ContentTransform
    get() {
        // togetherWith runs both fades at once, so the old content is gone at 140 ms while the new
        // content finishes at 180 ms.
        return fadeIn(tween(180)) togetherWith fadeOut(tween(140))
    }
