/*
 * Supplies the fixed, parameterless pieces of a login screen as composable lambdas held in one
 * object, so callers invoke the same instances wherever they place them. The pieces are a small
 * monospaced tag, a two-colour headline, a subtitle and a row of three equal-width capability
 * pills. Only the subtitle text is read from string resources, so the other labels stay the same
 * whatever the device locale.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.theme.ProBlueBright
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite

internal object LoginScreenSingletons {
    /**
     * Small caps-style label: monospaced family with 1.4 sp extra letter spacing at 11 sp.
     */
    internal val precisionGpsCameraTag: @Composable () -> Unit = {
        Text("PRECISION GPS CAMERA", color = ProBlueBright, fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = robotoMonoFamily,
            letterSpacing = 1.4.sp)
    }

    /**
     * One Text with an annotated string rather than two Text calls, so both spans share the 36 sp
     * size, the tight -1 sp letter spacing and the 40 sp line height.
     */
    internal val headline: @Composable () -> Unit = {
        Text(buildAnnotatedString {
            // The trailing newline ends the white span's line, so the blue span always starts on a
            // line of its own.
            withStyle(SpanStyle(color = TextWhite)) { append("Every frame,\n") }
            withStyle(SpanStyle(color = ProBlueBright)) { append("pinpointed.") }
        }, fontSize = 36.sp, fontWeight = FontWeight.Bold,
            fontFamily = spaceGroteskFamily, letterSpacing = (-1).sp, lineHeight = 40.sp)
    }

    /**
     * stringResource resolves R.string.login_subtitle against the current configuration, so this
     * text follows the device locale.
     */
    internal val subtitle: @Composable () -> Unit = {
        Text(stringResource(R.string.login_subtitle), color = TextGray, fontSize = 14.sp,
            fontFamily = spaceGroteskFamily, lineHeight = 20.sp)
    }

    /**
     * The Row fills the width and the pills align to the top, so pills whose text wraps to
     * different heights still line up along their top edges.
     */
    internal val capabilityPills: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pill has weight 1f, so the three split the width left after the two 8 dp gaps
            // equally; on a 360 dp row each gets (360 - 16) / 3 ≈ 114.7 dp.
            LoginCapabilityPill(
                icon = Icons.Filled.Explore,
                text = "GPS & Compass",
                modifier = Modifier.weight(1f),
            )
            LoginCapabilityPill(
                icon = Icons.Filled.Videocam,
                text = "Photo & Video",
                modifier = Modifier.weight(1f),
            )
            LoginCapabilityPill(
                icon = Icons.Filled.CloudDone,
                text = "Cloud Profile",
                modifier = Modifier.weight(1f),
            )
        }
    }
}
