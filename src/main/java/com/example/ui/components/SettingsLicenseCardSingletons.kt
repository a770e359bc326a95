/*
 * Holds the content of the unlock-pro button: a white verified icon, an 8dp gap and a bold label
 * read from string resources, laid out left to right in the button's Row.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.theme.spaceGroteskFamily

internal object SettingsLicenseCardSingletons {
        /**
         * The icon has no content description because the label beside it names the action. The
         * text sets no colour, so it takes the content colour its button provides.
         */
        internal val unlockProButtonContent: @Composable RowScope.() -> Unit = {
                Icon(imageVector = Icons.Filled.Verified, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = stringResource(id = R.string.settings_unlock_pro_cta), fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
        }
}
