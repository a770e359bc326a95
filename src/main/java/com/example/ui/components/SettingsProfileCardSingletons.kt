/*
 * Holds fixed composable lambdas for signing out: the content of the sign-out button and the
 * title, text, confirm and cancel labels of a confirmation dialog. The button label comes from
 * string resources; the dialog strings are fixed English text. All of them use spaceGroteskFamily.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.theme.StatusDanger

/**
 * Each val is created once with the object, so the dialog and button receive the same lambda
 * instance on every recomposition.
 */
internal object SettingsProfileCardSingletons {
        /**
         * Icon and label both use StatusDanger. The icon has no description because the label read
         * from resources names the action.
         */
        internal val signOutButtonContent: @Composable RowScope.() -> Unit = {
                Icon(
                        imageVector = Icons.AutoMirrored.Filled.Logout,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = StatusDanger
                )
                Spacer(modifier = Modifier.width(7.dp))
                Text(
                        text = stringResource(id = R.string.profile_sign_out),
                        color = StatusDanger,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = spaceGroteskFamily
                )
        }
        /**
         * The title sets bold but no size, so it takes its size from the text style in effect
         * where it is placed.
         */
        internal val signOutDialogTitle: @Composable () -> Unit = {
                Text(text = "Sign out of FieldCam?", fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
        }
        /**
         * 13.5sp matches the sign-out button label, so the two read at one size.
         */
        internal val signOutDialogText: @Composable () -> Unit = {
                Text(text = "You will need to sign in again with Mobile OTP or Google to continue capturing GPS-stamped photos.", fontSize = 13.5.sp, fontFamily = spaceGroteskFamily)
        }
        /**
         * Confirm text is bold and in StatusDanger to mark it as destructive. Cancel below stays
         * in the default colour.
         */
        internal val signOutConfirmLabel: @Composable RowScope.() -> Unit = {
                Text(text = "Sign Out", color = StatusDanger, fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
        }
        /**
         * No colour is set, so Cancel takes the content colour of its button. The confirm label
         * above keeps the StatusDanger accent.
         */
        internal val signOutCancelLabel: @Composable RowScope.() -> Unit = {
                Text(text = "Cancel", fontWeight = FontWeight.SemiBold, fontFamily = spaceGroteskFamily)
        }
}
