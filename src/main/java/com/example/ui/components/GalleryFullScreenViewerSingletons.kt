/*
 * Holds fixed composable lambdas for the full-screen gallery viewer: icons that close and play a
 * video, Save and Cancel button labels, and the title and placeholder of a note field. Each is a
 * val created once with the object, so callers pass the same lambda instance on every
 * recomposition rather than building a new one.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.spaceGroteskFamily

internal object GalleryFullScreenViewerSingletons {
        /**
         * No size is set, so the icon keeps the default Icon size unless its container constrains
         * it.
         */
        internal val closeVideoIcon: @Composable () -> Unit = {
                Icon(imageVector = Icons.Filled.Close, contentDescription = "Close Video", tint = Color.White)
        }
        /**
         * The BoxScope receiver means this fits a Box content slot; the 38dp size is fixed here,
         * unlike the close icon.
         */
        internal val playVideoIcon: @Composable BoxScope.() -> Unit = {
                Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "Play Video", modifier = Modifier.size(38.dp), tint = Color.White)
        }
        /**
         * White semi-bold Save against Cancel below in the secondary label token at default weight
         * marks Save as the main action.
         */
        internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
                Text(text = "Save", color = Color.White, fontFamily = spaceGroteskFamily, fontWeight = FontWeight.SemiBold)
        }
        internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
                Text(text = "Cancel", color = GalleryThemeTokens.labelSecondary, fontFamily = spaceGroteskFamily)
        }
        internal val fieldNoteTitle: @Composable () -> Unit = {
                Text(text = "Field Note", fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
        }
        internal val notePlaceholder: @Composable () -> Unit = {
                Text(text = "Add site observations, marker ID, or remarks…", color = GalleryThemeTokens.labelTertiary, fontSize = 13.sp)
        }
}
