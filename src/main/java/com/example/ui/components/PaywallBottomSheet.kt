/*
 * Draws the paywall as a full-screen dimmed backdrop with a scrolling card pinned to its bottom
 * edge. Trial counts, the unlocking flag and the error text all come from the caller, and every
 * action goes back out through callbacks. Only the typed text lives here: it is seeded from
 * userEmail, sent with the verify request, and cleared through the onSuccess callback handed to
 * onUnlockPro. While isUnlocking is true, both the field and the verify button are disabled, so a
 * second request can't be started from this sheet.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.billing.AutoUnlockManager
import com.example.data.billing.TrialManager
import com.example.ui.theme.CyberSurface
import com.example.ui.theme.GlassBorderSubtle
import com.example.ui.theme.OverlayScrim
import com.example.ui.theme.ProBlue
import com.example.ui.theme.ProBlueBright
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite
import com.example.ui.theme.spaceGroteskFamily

/**
 * The Lifetime Pro paywall, drawn over any screen: the trial left, a button to the payment page,
 * and a field to verify a purchase by the email or mobile number used to pay (pre-filled with the
 * signed-in email). Tapping the dimmed backdrop, the close button or the free-trial button closes it.
 */
@Composable
fun PaywallBottomSheet(
    userEmail: String,
    freePhotos: Int,
    freeVideos: Int,
    isUnlocking: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onDismissError: () -> Unit,
    onUnlockPro: (code: String, onSuccess: () -> Unit) -> Unit,
    onFreshErrorAction: (String) -> Unit
) {
    val uriHandler = LocalUriHandler.current
    // rememberSaveable keeps the typed text across configuration changes. userEmail only seeds the
    // first value, so a later change to userEmail does not replace what the user has typed.
    var input by rememberSaveable { mutableStateOf(userEmail) }
    // The icon and label slots below are taken from this object and are not built here.
    val singletons = PaywallBottomSheetSingletons

    // Each new error is handed on once as well (the app shows it as a toast).
    LaunchedEffect(errorMessage) {
        // The effect is keyed on the string itself. Going from null to a message fires once, and
        // so does switching to a different message. The same message arriving twice in a row does
        // not fire again, and null fires nothing.
        errorMessage?.let(onFreshErrorAction)
    }

    // Alignment.BottomCenter pins the card to the bottom, and the rest of this full-size box is
    // the tappable backdrop.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(OverlayScrim)
            .clickableNoRipple(onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Clip runs before background and border so both follow the rounded top corners. Padding
        // is applied after verticalScroll, so it scrolls with the content, and
        // navigationBarsPadding keeps the last button above the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(CyberSurface)
                .border(1.dp, GlassBorderSubtle, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                // Swallows taps so that only the backdrop closes the sheet.
                .clickableNoRipple {}
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(20.dp)
                .testTag("paywall_sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the titles take all the width left over, which keeps the close
                // button at the row's end even with long headline text.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.paywall_headline),
                        color = TextWhite,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = spaceGroteskFamily
                    )
                    Text(
                        text = stringResource(R.string.paywall_subheadline),
                        color = TextGray,
                        fontSize = 13.sp,
                        fontFamily = spaceGroteskFamily
                    )
                }
                IconButton(onClick = onDismiss, content = singletons.closeButton)
            }

            // Each remaining count is printed over its TrialManager maximum. If freePhotos is 2,
            // the text reads 2/ followed by MAX_FREE_PHOTOS. The word video stays singular
            // whatever the count.
            Text(
                text = "Rs. ${AutoUnlockManager.PRO_PRICE_INR} one-time • Free trial left: " +
                    "$freePhotos/${TrialManager.MAX_FREE_PHOTOS} photos, $freeVideos/${TrialManager.MAX_FREE_VIDEOS} video",
                color = TextGray,
                fontSize = 12.sp,
                fontFamily = spaceGroteskFamily
            )

            // Only opens the payment page through the platform URI handler. Nothing in this sheet
            // learns whether the payment finished, so Pro is unlocked only through the verify
            // button below.
            Button(
                onClick = { uriHandler.openUri(AutoUnlockManager.RAZORPAY_PAYMENT_PAGE_URL) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ProBlue, contentColor = TextWhite),
                content = singletons.paymentPageButtonContent
            )

            Text(
                text = stringResource(R.string.paywall_secondary_title),
                color = TextWhite,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = spaceGroteskFamily
            )

            // Disabled while isUnlocking, so the text can't change under a request that is already
            // in flight.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth().testTag("paywall_input"),
                enabled = !isUnlocking,
                singleLine = true,
                label = singletons.inputLabel,
                placeholder = singletons.inputPlaceholder,
                leadingIcon = singletons.inputLeadingIcon,
                trailingIcon = if (input.isNotEmpty()) {
                    { IconButton(onClick = { input = "" }, content = singletons.clearInputIcon) }
                } else {
                    // With no clear button on an empty field, the trailing slot stays blank until
                    // the user types something.
                    null
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextWhite,
                    unfocusedTextColor = TextWhite,
                    focusedBorderColor = ProBlueBright,
                    unfocusedBorderColor = GlassBorderSubtle,
                    focusedLabelColor = ProBlueBright,
                    unfocusedLabelColor = TextGray,
                    cursorColor = ProBlueBright
                )
            )

            // The row stays visible for as long as the caller keeps passing a non-null
            // errorMessage. Tapping its icon only calls onDismissError, and the row goes away once
            // the caller then passes null.
            if (errorMessage != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(StatusDanger.copy(alpha = 0.14f))
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = errorMessage,
                        color = StatusDanger,
                        fontSize = 13.sp,
                        fontFamily = spaceGroteskFamily,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onDismissError, content = singletons.dismissErrorIcon)
                }
            }

            // The text is sent exactly as typed, with no trimming or empty check here. The
            // trailing lambda clears the field only if the caller invokes onSuccess, so after a
            // failed verify the input stays for the user to correct.
            Button(
                onClick = { onUnlockPro(input) { input = "" } },
                modifier = Modifier.fillMaxWidth().height(50.dp).testTag("paywall_verify_button"),
                enabled = !isUnlocking,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ProBlueBright, contentColor = CyberSurface)
            ) {
                // Swaps to the verifying label for as long as isUnlocking is true, matching the
                // disabled state of the button.
                Text(
                    text = stringResource(if (isUnlocking) R.string.paywall_verifying_label else R.string.paywall_verify_cta),
                    fontWeight = FontWeight.Bold,
                    fontFamily = spaceGroteskFamily
                )
            }

            // Calls the same onDismiss as the close button and the backdrop. It is one of three
            // ways to leave the sheet, and none of them touches the trial counts here.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                content = singletons.freeTrialButtonLabel
            )
        }
    }
}
