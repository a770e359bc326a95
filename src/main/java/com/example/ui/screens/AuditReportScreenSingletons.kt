/*
 * Holds reusable composable lambdas for an audit report screen: a back-arrow icon, a dimmed
 * progress overlay, and the inner contents of four buttons. Each is a val on an object, so it is
 * built once and the same lambda instance is handed to every caller. The RowScope lambdas must be
 * invoked where the content parameter has a RowScope receiver, such as a Material3 Button's
 * content slot. None of them holds state; they read only theme constants and fixed strings.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.robotoMonoFamily

/**
 * As a Kotlin object, its properties are initialized once on first access, so each caller gets the
 * same lambda on every recomposition rather than a new one built at each call site.
 */
object AuditReportScreenSingletons {
    /**
     * Has no receiver and no size modifier, so it fits any plain composable slot, such as an icon
     * button, at the Icon's default size.
     */
    internal val returnToCameraIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Return to Camera",
            tint = Color.White
        )
    }

    /**
     * Dimmed overlay shown while the audit is running. The AnimatedVisibilityScope receiver means
     * this content can only be invoked inside AnimatedVisibility content.
     */
    internal val auditProgressOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x990A0E17)),
            contentAlignment = Alignment.Center
        ) {
            // The enclosing Box paints a color whose alpha byte 0x99 (153/255, about 60% opaque)
            // and centers this Column as a whole; Arrangement.Top only stacks the spinner above
            // the label.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // No progress value is passed, so the spinner is indeterminate and keeps turning
                // until the overlay is removed.
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = CyberCyan
                )
                // Fixed 10.dp gap between the 36.dp spinner and the label.
                Spacer(modifier = Modifier.height(10.dp))
                // The status text is constant and set in the monospace family, unlike the button
                // labels.
                Text(
                    text = "Running Gemini Multimodal Audit...",
                    color = CyberCyan,
                    fontSize = 12.sp,
                    fontFamily = robotoMonoFamily
                )
            }
        }
    }

    /**
     * The RowScope receiver lays the icon, 6.dp spacer and label out horizontally in the caller's
     * Row. The save icon and text use CyberDarkBg, while copy uses CyberCyan.
     */
    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = "Save",
            modifier = Modifier.size(18.dp),
            tint = CyberDarkBg
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Save Photo",
            color = CyberDarkBg,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Uses the same 18.dp icon, 6.dp gap and 13.sp bold label as saveButtonContent, so the two
     * differ only in icon, text and color.
     */
    internal val copyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy",
            modifier = Modifier.size(18.dp),
            tint = CyberCyan
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Copy Report",
            color = CyberCyan,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Secondary style: a smaller 16.dp icon and 12.sp label at normal weight, with both icon and
     * text white.
     */
    internal val shareButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "Share",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Share",
            color = Color.White,
            fontSize = 12.sp
        )
    }

    /**
     * Sized like shareButtonContent, but the icon is CyberCyan while the label stays white; its
     * content description "Camera" differs from its visible text.
     */
    internal val newCaptureButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.CameraAlt,
            contentDescription = "Camera",
            modifier = Modifier.size(16.dp),
            tint = CyberCyan
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "New Capture",
            color = Color.White,
            fontSize = 12.sp
        )
    }
}
