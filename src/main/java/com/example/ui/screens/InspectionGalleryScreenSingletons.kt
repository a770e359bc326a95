/*
 * Keeps two composable content lambdas for a photo gallery screen in object properties, so each is
 * built once and every caller reuses the same instance. Each lambda is typed with a layout-scope
 * receiver, so it can only be passed to a slot that runs it inside a Box or a Row.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.GalleryThemeTokens
import com.example.ui.theme.spaceGroteskFamily

internal object InspectionGalleryScreenSingletons {
    /**
     * The BoxScope receiver means this runs inside a Box's content; the null contentDescription
     * marks the 36 dp icon as decorative for accessibility services.
     */
    internal val emptyGalleryIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Filled.PhotoLibrary,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = GalleryThemeTokens.iosBlue
        )
    }

    /**
     * Icon, 8 dp spacer and label are laid out left to right by the Row; both are tinted white
     * whatever the theme, so they depend on the button's own background for contrast.
     */
    internal val openCameraButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.CameraAlt, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = Color.White)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Open Camera", color = Color.White, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = spaceGroteskFamily)
    }
}
