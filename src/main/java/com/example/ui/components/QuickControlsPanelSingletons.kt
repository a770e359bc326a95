/*
 * Holds four icon lambdas for the quick controls panel. Each takes its tint as a parameter, so the
 * caller can colour an icon by state while the lambda instance stays the same. All are drawn at
 * 19dp; the level entry draws SplitLevelIcon at that size instead of a Material vector.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CropLandscape
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object QuickControlsPanelSingletons {
        /**
         * The tint is applied on each call, so a new colour only recomposes the icon and needs no
         * new lambda.
         */
        internal val timerIcon: @Composable (Color) -> Unit = { tint ->
                Icon(imageVector = Icons.Outlined.Timer, contentDescription = "Timer", modifier = Modifier.size(19.dp), tint = tint)
        }
        internal val gridIcon: @Composable (Color) -> Unit = { tint ->
                Icon(imageVector = Icons.Outlined.GridOn, contentDescription = "Grid", modifier = Modifier.size(19.dp), tint = tint)
        }
        internal val ratioIcon: @Composable (Color) -> Unit = { tint ->
                Icon(imageVector = Icons.Outlined.CropLandscape, contentDescription = "Ratio", modifier = Modifier.size(19.dp), tint = tint)
        }
        internal val levelIcon: @Composable (Color) -> Unit = { tint ->
                SplitLevelIcon(tint, Modifier.size(19.dp))
        }
}
