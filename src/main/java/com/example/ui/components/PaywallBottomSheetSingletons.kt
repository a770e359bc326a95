/*
 * Holds fixed composable lambdas for the unlock sheet. They cover a round close button, the
 * content of the button that opens the payment page, and the label, placeholder, leading icon and
 * clear icon of an email-or-mobile input. They also cover an error dismiss icon and the free-trial
 * label. The call-to-action, input label, placeholder and free-trial texts come from string
 * resources through stringResource, so they are read during composition and follow the current
 * locale, while the icon descriptions are fixed English strings.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AlternateEmail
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
import com.example.ui.theme.GlassBorderSubtle
import com.example.ui.theme.ProBlueBright
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite
import com.example.ui.theme.spaceGroteskFamily

internal object PaywallBottomSheetSingletons {
        /**
         * Draws its own 36dp circle. Clip comes before background and border, so the 8% white fill
         * is cut to the circle. The 18dp icon is centred inside, leaving 9dp on each side.
         */
        internal val closeButton: @Composable () -> Unit = {
                Box(modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.08f))
                .border(1.dp, GlassBorderSubtle, CircleShape), contentAlignment = Alignment.Center) {
                        // TextWhite at 85% alpha keeps the cross a little softer than the
                        // full-white text elsewhere on the sheet.
                        Icon(imageVector = Icons.Filled.Close, contentDescription = "Close unlock page", modifier = Modifier.size(18.dp), tint = TextWhite.copy(alpha = 0.85f))
                }
        }
        /**
         * The text, an 8dp spacer and the trailing icon are laid out in the button's Row in that
         * order. The AutoMirrored icon flips in right-to-left layouts.
         */
        internal val paymentPageButtonContent: @Composable RowScope.() -> Unit = {
                Text(text = stringResource(id = R.string.paywall_primary_cta), fontSize = 15.5.sp, fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily, letterSpacing = 0.1.sp)
                Spacer(modifier = Modifier.width(8.dp))
                Icon(imageVector = Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open Razorpay Payment Page", modifier = Modifier.size(18.dp))
        }
        /**
         * Input texts are kept small at 12sp and 13sp. The placeholder uses TextGray at 55% alpha
         * so it reads as a hint, not as entered text.
         */
        internal val inputLabel: @Composable () -> Unit = {
                Text(text = stringResource(id = R.string.paywall_input_label), fontSize = 12.sp, fontFamily = spaceGroteskFamily)
        }
        internal val inputPlaceholder: @Composable () -> Unit = {
                Text(text = stringResource(id = R.string.paywall_input_placeholder), color = TextGray.copy(alpha = 0.55f), fontSize = 13.sp, fontFamily = spaceGroteskFamily)
        }
        /**
         * A null content description leaves this decorative icon out of accessibility
         * announcements, because the label already says what the field takes.
         */
        internal val inputLeadingIcon: @Composable () -> Unit = {
                Icon(imageVector = Icons.Outlined.AlternateEmail, contentDescription = null, modifier = Modifier.size(18.dp), tint = ProBlueBright)
        }
        /**
         * Shares the Close vector with closeButton and dismissErrorIcon, but its TextGray tint
         * sets it apart from the StatusDanger error icon.
         */
        internal val clearInputIcon: @Composable () -> Unit = {
                Icon(imageVector = Icons.Filled.Close, contentDescription = "Clear email or mobile input", modifier = Modifier.size(18.dp), tint = TextGray)
        }
        /** Dismiss control of the verification error row. */
        internal val dismissErrorIcon: @Composable () -> Unit = {
                Icon(imageVector = Icons.Filled.Close, contentDescription = "Dismiss error", modifier = Modifier.size(18.dp), tint = StatusDanger)
        }
        /** Label of the button that closes the sheet to go on with the free trial. */
        internal val freeTrialButtonLabel: @Composable RowScope.() -> Unit = {
                Text(text = stringResource(id = R.string.paywall_free_trial_cta), color = TextGray, fontFamily = spaceGroteskFamily)
        }
}
