/*
 * Draws the Settings card that shows either an unlocked Pro state or a free-trial state, switching
 * between two layouts on the single isProUnlocked flag. Border, background and accent colors are
 * worked out first from isProUnlocked and isDarkSurface, and both layouts then read them. The
 * unlocked layout shows the verified account and payment ID only when they are not blank. The
 * trial layout shows the remaining quotas as text and as two TrialQuotaMeter cells, plus an unlock
 * button that passes clicks to the caller. The card holds no state of its own, so it changes only
 * when the caller recomposes it with new arguments.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.billing.AutoUnlockManager
import com.example.ui.theme.ProBlue
import com.example.ui.theme.ProBlueBright
import com.example.ui.theme.StatusVerified

/**
 * Shared accent color: the locked-state border on dark surfaces, the pill text and meter accents
 * on light surfaces, and the unlock button's container.
 */
private val ElectricBlueCta = Color(0xFF2563EB)

/**
 * Premium license / trial status card used in Settings screen.
 */
@Composable
fun SettingsLicenseCard(
    isProUnlocked: Boolean,
    unlockedAccount: String,
    freePhotosRemaining: Int,
    freeVideosRemaining: Int,
    isDarkSurface: Boolean,
    onUnlockClick: () -> Unit,
    modifier: Modifier = Modifier,
    unlockedPaymentId: String = ""
) {
    // Read once from the current theme, so the light-surface border, background and text colors
    // follow whatever MaterialTheme supplies.
    val cs = MaterialTheme.colorScheme

    // Three cases: unlocked uses StatusVerified at alpha 0.45 on dark and 0.5 on light; locked on
    // dark uses ElectricBlueCta at 0.45; locked on light falls back to the theme outline at 0.65.
    val borderColor = if (isProUnlocked) {
        StatusVerified.copy(alpha = if (isDarkSurface) 0.45f else 0.5f)
    } else {
        if (isDarkSurface) {
            ElectricBlueCta.copy(alpha = 0.45f)
        } else {
            cs.outline.copy(alpha = 0.65f)
        }
    }

    // Every branch yields a Brush so a single background(bgBrush) call covers all cases. On light
    // surfaces the gradient has two equal surface colors, which paints a flat fill.
    val bgBrush = if (isDarkSurface) {
        if (isProUnlocked) {
            Brush.linearGradient(listOf(Color(0xFF0E1B16), Color(0xFF10141C)))
        } else {
            Brush.linearGradient(listOf(Color(0xFF101829), Color(0xFF0B0E15)))
        }
    } else {
        Brush.linearGradient(listOf(cs.surface, cs.surface))
    }

    // The caller's modifier comes first, so its size or padding applies outside the card. Clip
    // comes before background so the fill is rounded, border comes after background so it draws on
    // top, and padding comes last so content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(bgBrush)
            .border(1.dp, borderColor, RoundedCornerShape(20.dp))
            .padding(16.dp)
            .testTag("settings_license_card")
    ) {
        // Only this flag picks the layout. The account, payment ID and quota arguments are all
        // passed in either way, but each branch reads only its own.
        if (isProUnlocked) {
            // Unlocked pro card
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 44dp rounded tile with a tinted fill and a matching border. The trial branch
                // uses the same size and corner radius so both states line up.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(StatusVerified.copy(alpha = 0.16f))
                        .border(1.dp, StatusVerified.copy(alpha = 0.40f), RoundedCornerShape(13.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Verified,
                        contentDescription = "Lifetime License Active",
                        modifier = Modifier.size(24.dp),
                        tint = StatusVerified
                    )
                }
                
                Spacer(Modifier.width(13.dp))
                
                // weight(1f) gives the text column whatever width is left after the 44dp tile and
                // 13dp spacer, so long titles wrap or ellipsize rather than pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    // The title comes from a string resource and is capped at two lines with an
                    // ellipsis. The description below is a fixed literal with no line cap.
                    Text(
                        text = stringResource(R.string.settings_pro_active_title),
                        color = cs.onSurface,
                        fontSize = 14.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = com.example.ui.theme.spaceGroteskFamily,
                        modifier = Modifier.testTag("settings_pro_active_title"),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "Unlimited GPS photos, multi-shot videos & full gallery unlocked forever.",
                        color = cs.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontFamily = com.example.ui.theme.spaceGroteskFamily,
                        lineHeight = 16.sp
                    )
                }
            }

            // isNotBlank treats empty and whitespace-only strings as absent. If both are blank,
            // neither the spacer nor the column is emitted. Because unlockedPaymentId defaults to
            // "", callers that omit it get no payment row.
            if (unlockedAccount.isNotBlank() || unlockedPaymentId.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                // spacedBy puts 6dp between the badge and the payment line only when both are
                // shown. With a single child, no gap is added.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The pill badge uses a 999dp corner radius, which rounds the ends fully at
                    // any height.
                    if (unlockedAccount.isNotBlank()) {
                        // Verified account badge
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(StatusVerified.copy(alpha = 0.12f))
                                .border(0.8.dp, StatusVerified.copy(alpha = 0.35f), RoundedCornerShape(999.dp))
                                .padding(horizontal = 11.dp, vertical = 5.dp)
                                .testTag("settings_pro_verified_badge"),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Filled.CheckCircle,
                                contentDescription = "Verified account",
                                modifier = Modifier.size(14.dp),
                                tint = StatusVerified
                            )
                            // One line with an ellipsis, so a long account string is cut at the
                            // badge's width instead of wrapping.
                            Text(
                                text = "Verified: $unlockedAccount",
                                color = cs.onSurface,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = com.example.ui.theme.robotoMonoFamily,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }

                    // The 4dp start padding indents this line slightly relative to the badge above
                    // it. It is also ellipsized to a single line.
                    if (unlockedPaymentId.isNotBlank()) {
                        Text(
                            text = "Razorpay ID: $unlockedPaymentId",
                            color = cs.onSurfaceVariant,
                            fontSize = 10.5.sp,
                            fontFamily = com.example.ui.theme.robotoMonoFamily,
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .testTag("settings_pro_payment_id"),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        } else {
            // Trial mode card
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The trial tile fills with a ProBlueBright-to-ProBlue gradient and has no border,
                // unlike the unlocked tile.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(
                            Brush.linearGradient(listOf(ProBlueBright, ProBlue))
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Bolt,
                        contentDescription = "Free Trial Mode",
                        modifier = Modifier.size(24.dp),
                        tint = Color.White
                    )
                }

                Spacer(Modifier.width(13.dp))

                Column(modifier = Modifier.weight(1f)) {
                    // The title and the "ONE-TIME PRO" pill sit side by side with a 7dp gap,
                    // vertically centered on each other.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        Text(
                            text = "Free Trial Mode",
                            color = cs.onSurface,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = com.example.ui.theme.spaceGroteskFamily
                        )
                        // Pill badge
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(ElectricBlueCta.copy(alpha = 0.14f))
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Same dark/light accent choice as the two meters below, so the pill
                            // and the meter icons and bars always match.
                            Text(
                                text = "ONE-TIME PRO",
                                color = if (isDarkSurface) ProBlueBright else ElectricBlueCta,
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = com.example.ui.theme.robotoMonoFamily
                            )
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    // The denominators 10 and 1 are written into this text and must match the max
                    // values passed to the two meters below. Counts are printed unclamped:
                    // freePhotosRemaining = 3 and freeVideosRemaining = 0 give "3/10 Photos • 0/1
                    // Video left".
                    Text(
                        text = "${freePhotosRemaining}/10 Photos • $freeVideosRemaining/1 Video left",
                        color = cs.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontFamily = com.example.ui.theme.robotoMonoFamily,
                        modifier = Modifier.testTag("settings_trial_quota_text")
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            // Quota meters
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both meters take weight(1f), so they split the row width equally after the 12dp
                // gap. Only the photo meter uses max = 10; the video meter uses max = 1.
                TrialQuotaMeter(
                    icon = Icons.Outlined.PhotoCamera,
                    label = "Photos left",
                    remaining = freePhotosRemaining,
                    max = 10,
                    accentColor = if (isDarkSurface) ProBlueBright else ElectricBlueCta,
                    modifier = Modifier.weight(1f)
                )
                TrialQuotaMeter(
                    icon = Icons.Outlined.Videocam,
                    label = "Video left",
                    remaining = freeVideosRemaining,
                    max = 1,
                    accentColor = if (isDarkSurface) ProBlueBright else ElectricBlueCta,
                    modifier = Modifier.weight(1f)
                )
            }

            Spacer(Modifier.height(14.dp))

            // Unlock button
            Button(
                onClick = onUnlockClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("settings_unlock_pro_button"),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ElectricBlueCta,
                    contentColor = Color.White
                )
            ) {
                // The button passes onUnlockClick straight through. The icon has a null content
                // description because the text beside it already labels the button for
                // accessibility.
                Icon(
                    imageVector = Icons.Filled.LockOpen,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(8.dp))
                // The price is read from AutoUnlockManager.PRO_PRICE_INR when composed. Clicking
                // does not flip isProUnlocked here; the card switches layouts only when the caller
                // passes new arguments.
                Text(
                    text = "Unlock Lifetime (Rs. ${AutoUnlockManager.PRO_PRICE_INR})",
                    fontWeight = FontWeight.Bold,
                    fontFamily = com.example.ui.theme.spaceGroteskFamily,
                    fontSize = 14.5.sp
                )
            }
        }
    }
}

/**
 * A beautiful, compact meter cell showing a small linear progress indicator.
 */
@Composable
private fun TrialQuotaMeter(
    icon: ImageVector,
    label: String,
    remaining: Int,
    max: Int,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    // Supplies the meter cell's background, outline, label and track colors from the current
    // theme.
    val cs = MaterialTheme.colorScheme
    // The fraction is clamped to [0, 1], and a max of zero or less yields 0 instead of dividing by
    // zero. Examples: remaining 7, max 10 gives 0.7; remaining 12 gives 1.2, clamped to 1;
    // remaining -1 gives 0; video 1 of 1 gives a full bar.
    val progress = if (max > 0) (remaining.toFloat() / max.toFloat()).coerceIn(0f, 1f) else 0f

    // The cell is drawn with a translucent theme background and a thin outline, clipped and
    // bordered with the same 12dp radius so the corners match.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(cs.background.copy(alpha = 0.65f))
            .border(0.75.dp, cs.outline.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 9.dp)
    ) {
        // SpaceBetween keeps the icon and label at the start and pushes the count to the end,
        // whatever width the cell's weight gives it.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = accentColor
                )
                Text(
                    text = label,
                    color = cs.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontFamily = com.example.ui.theme.spaceGroteskFamily,
                    fontWeight = FontWeight.Medium
                )
            }
            // The numbers are shown raw, not clamped like the bar, so remaining 12 with max 10
            // reads "12/10" while the bar is simply full.
            Text(
                text = "$remaining/$max",
                color = cs.onSurface,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = com.example.ui.theme.robotoMonoFamily
            )
        }

        Spacer(Modifier.height(6.dp))

        // Progress is passed as a lambda, and clipping to CircleShape rounds both ends of the 5dp
        // bar and its track.
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .clip(CircleShape),
            color = accentColor,
            trackColor = cs.outline.copy(alpha = 0.35f)
        )
    }
}
