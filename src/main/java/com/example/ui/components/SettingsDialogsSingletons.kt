/*
 * Supplies the title slots of the settings help dialogs as composable lambdas, each drawing one
 * fixed heading.
 */
package com.example.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.ui.theme.spaceGroteskFamily

/**
 * All three dialog titles share 18 sp bold styling. Change them together to keep the dialogs
 * consistent.
 */
internal object SettingsDialogsSingletons {
        /**
         * The titles are string literals, not string resources, so they stay the same whatever
         * language the app or device uses.
         */
        internal val howToUseTitle: @Composable () -> Unit = {
                Text(text = "How To Use", fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
        }
        internal val faqTitle: @Composable () -> Unit = {
                Text(text = "Frequently Asked Questions", fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
        }
        internal val privacyPolicyTitle: @Composable () -> Unit = {
                Text(text = "Privacy Policy", fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
        }
}
