package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.FrostedGlassSurface
import com.example.ui.components.GalleryThemeTokens
import com.example.ui.theme.spaceGroteskFamily

/**
 * Holds no state. Each tap only calls onOpenCamera.
 */
@Composable
private fun GalleryEmptyState(
    onOpenCamera: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FrostedGlassSurface(
            modifier = Modifier.size(82.dp),
            shape = CircleShape
        ) {
            Icon(
                imageVector = Icons.Rounded.PhotoLibrary,
                contentDescription = null,
                modifier = Modifier.padding(22.dp),
                tint = GalleryThemeTokens.labelSecondary
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "Your Gallery Is Empty",
            fontFamily = spaceGroteskFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
            color = GalleryThemeTokens.labelPrimary
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Capture geotagged photos and videos in indiGPS to view them here.",
            fontFamily = spaceGroteskFamily,
            fontSize = 13.sp,
            color = GalleryThemeTokens.labelSecondary,
            textAlign = TextAlign.Center,
            lineHeight = 19.sp
        )
        Spacer(Modifier.height(22.dp))
        Button(
            onClick = onOpenCamera,
            modifier = Modifier
                .height(48.dp)
                .testTag("gallery_empty_open_camera"),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GalleryThemeTokens.iosBlue)
        ) {
            Text(
                "Open Camera",
                fontFamily = spaceGroteskFamily,
                fontWeight = FontWeight.Bold,
                color = Color.White
            )
        }
    }
}
