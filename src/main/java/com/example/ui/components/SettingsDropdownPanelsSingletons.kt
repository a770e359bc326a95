package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.StatusDanger

internal object SettingsDropdownPanelsSingletons {
        /**
         * Icon and label both use StatusDanger, so the removal reads as one destructive action.
         * The icon has no description because the text beside it already names it.
         */
        internal val removeLogoButtonContent: @Composable RowScope.() -> Unit = {
                Icon(imageVector = Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(15.dp), tint = StatusDanger)
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "Remove Logo", color = StatusDanger, fontSize = 12.sp)
        }
}
