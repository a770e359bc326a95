/*
 * Holds fixed pieces of the camera viewfinder's UI as composable lambdas: button labels, a
 * video-saving pill, a large countdown digit, a text dialog's title, and a caption field's
 * placeholder and clear icon. None of them reads outside state, so each is created once, when the
 * object is first used, and the same instance can be passed wherever a content slot is needed. The
 * receiver types show which slot each fits: RowScope for button content, AnimatedVisibilityScope
 * for content shown and hidden by AnimatedVisibility, and AnimatedContentScope with an Int for
 * AnimatedContent keyed by the countdown value, so a new count animates in place of the old one.
 * Nothing here keeps state or needs calls in any order, and the visuals come only from theme
 * values, literal colors and sizes.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.StatusVerified
import com.example.ui.theme.TextDarkGray

// ═══════════════════════════════════════════════════════════════════════════════
// CameraViewfinderScreenSingletons
// ═══════════════════════════════════════════════════════════════════════════════

// Shared, capture-free composable lambdas used by the camera viewfinder screen.
internal object CameraViewfinderScreenSingletons {

    // Content of the "Grant Permissions" button.
    val grantPermissionsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Grant Permissions",
            color = CyberDarkBg,
            fontWeight = FontWeight.Bold
        )
    }

    // Pill shown while a video is being saved.
    val videoSavingPill: @Composable AnimatedVisibilityScope.() -> Unit = {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xCC0E131B))
                .border(1.dp, StatusVerified.copy(alpha = 0.7f), RoundedCornerShape(18.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // No progress value is passed, so the indicator is indeterminate and spins until the
            // pill leaves the composition. Its 13dp size and 2dp stroke keep it close to the
            // height of the 11sp label, and the Row's vertical centering lines the two up. The
            // Row's spacedBy(8dp) places 8dp between the indicator and the label. Its
            // StatusVerified color matches the pill's border, which uses the same color at 0.7
            // alpha.
            CircularProgressIndicator(
                modifier = Modifier.size(13.dp),
                color = StatusVerified,
                strokeWidth = 2.dp
            )
            // Unlike the other labels in this object, which are hard-coded literals, this one
            // comes from a string resource through stringResource. It is therefore looked up from
            // the resources in effect during composition, so it follows the device's locale.
            Text(
                stringResource(R.string.video_saving_label),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = spaceGroteskFamily
            )
        }
    }

    // Countdown number.
    val countdownNumber: @Composable AnimatedContentScope.(Int) -> Unit = { count ->
        Text(
            count.toString(),
            color = Color.White,
            fontSize = 86.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = spaceGroteskFamily
        )
    }

    // Content of the countdown "CANCEL" button.
    val countdownCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "CANCEL",
            color = StatusDanger,
            fontWeight = FontWeight.Bold,
            fontFamily = robotoMonoFamily
        )
    }

    // Content of the "Apply Text" button.
    val applyTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Apply Text",
            color = CyberDarkBg,
            fontWeight = FontWeight.Bold
        )
    }

    // Content of the text dialog's "Cancel" button.
    val textDialogCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Cancel",
            color = Color(0xFF94A3B8)
        )
    }

    // Title of the text dialog.
    val textDialogTitle: @Composable () -> Unit = {
        Text(
            "Add Text on Image",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = spaceGroteskFamily
        )
    }

    // Placeholder of the caption field.
    val captionFieldPlaceholder: @Composable () -> Unit = {
        Text(
            "Enter site note or custom caption...",
            color = TextDarkGray
        )
    }

    // Clear icon of the caption field.
    val captionFieldClearIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Clear",
            tint = Color(0xFF94A3B8)
        )
    }
}
