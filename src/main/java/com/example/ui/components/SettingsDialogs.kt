/*
 * Three modal help dialogs (how to use, FAQ and privacy), each a Material 3 AlertDialog whose
 * single button and outside tap both call the caller's onDismiss. The caller therefore owns
 * whether the dialog is shown and must stop composing it when onDismiss fires. The how-to and FAQ
 * dialogs build their bodies by looping over fixed lists of heading-to-text pairs, while the
 * privacy dialog writes its sections out as literal Text pairs. Each body is a Column with a
 * height cap and its own vertical scroll, so long text scrolls inside the dialog instead of
 * pushing the button out of view. Only the FAQ dialog keeps state: a remembered index of the one
 * open answer, which drives its arrow, border and answer animations.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.spaceGroteskFamily

// ═══════════════════════════════════════════════════════════════════════════
//  DIALOGS  (How To Use / FAQ / Privacy Policy)
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun HowToUseDialog(onDismiss: () -> Unit) {
    // The colour scheme is read once here and reused below, so every card, border and text colour
    // follows whatever MaterialTheme is active around the dialog.
    val cs      = MaterialTheme.colorScheme

    // Functional feature steps
    val steps = listOf(
        "1. Live GPS Stamp" to "Open the camera with GPS & Location enabled. The live satellite map thumbnail, address, Plus Code, coordinates, and timestamp update automatically.",
        "2. Photo & Video Capture" to "Switch between PHOTO and VIDEO at the bottom. In VIDEO mode, tap 'With Voice / No Voice' to toggle microphone recording.",
        "3. Pro Tools Menu" to "Tap the top-right Tools icon to access Ratio (4:3 / 16:9), Grid (3×3 / 4×4 / Phi), Timer (3s / 5s), Focus (AF / MF), Mirror, Camera Level, Sound, Add Text, and 7 White Balance shades.",
        "4. Custom Watermark & Stamp Language" to "In Settings -> Stamp & Watermark, customize your Company Name, upload your Company Logo, choose Camera Rotation, and set your Image Stamp Language.",
        "5. Quick Gallery & Editor" to "Tap the bottom-left preview thumbnail to swipe through captures, apply filters, rotate/flip, add text overlays, and share to any installed app."
    )

    // Tapping Got It and dismissing from outside run the same callback, so the caller cannot tell
    // which one closed the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton    = {
            Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(cs.primary)) {
                // onPrimary is set explicitly so the label contrasts with the primary colour
                // passed to the button.
                Text("Got It", color = cs.onPrimary, fontWeight = FontWeight.Bold)
            }
        },
        title = {
            Text(
                "How to Use Pro Map Camera",
                color      = cs.onSurface,
                fontSize   = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = spaceGroteskFamily
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each Pair is destructured into heading and body, and the list index i goes to
                // StaggeredReveal with a 30 ms base delay value, so every card is wrapped
                // individually and in list order.
                steps.forEachIndexed { i, (title, desc) ->
                    StaggeredReveal(index = i, baseDelayMs = 30) {
                        // Clip and border use the same 10 dp rounded shape so the fill and the
                        // outline meet at the corners. Padding comes last in the chain, so it lies
                        // inside the border.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(cs.background)
                                .border(1.dp, cs.outline, RoundedCornerShape(10.dp))
                                .padding(10.dp)
                        ) {
                            Text(
                                title,
                                color      = cs.primary,
                                fontSize   = 13.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = spaceGroteskFamily
                            )
                            // This 3 dp gap only separates heading from body within one card; the
                            // 10 dp gap between cards comes from the parent Column's spacedBy.
                            Spacer(Modifier.height(3.dp))
                            Text(
                                desc,
                                color       = cs.onSurface,
                                fontSize    = 12.sp,
                                fontFamily  = spaceGroteskFamily,
                                lineHeight  = 17.sp
                            )
                        }
                    }
                }
            }
        },
        containerColor    = cs.surface,
        titleContentColor = cs.onSurface
    )
}

/**
 * FAQ cards form an accordion in which opening one question closes any other, because all of them
 * compare against the single expandedIndex. The first question starts open, since the remembered
 * initial value is 0.
 */
@Composable
fun FaqDialog(onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme

    // App-specific FAQs
    val faqs = listOf(
        "Where are my photos and videos saved?" to "All captured photos are automatically saved to Pictures/GPSMapCamera and videos to Movies/GPSMapCamera in your default Phone Gallery.",
        "Why does GPS show 'Acquiring' indoors?" to "Satellite GPS signals are weaker inside buildings. Enable high-accuracy location and step near a window or outdoors for the fastest coordinate lock.",
        "How do I add my own Company Name and Logo?" to "Go to Settings -> Stamp & Watermark, enter your Company Name, and tap 'Upload Logo' to pick an image cleanly via Android Photo Picker.",
        "Can I stamp location info in Marathi, Hindi, or regional languages?" to "Yes! Under Settings -> General Settings -> Image Stamp Language, choose English, Marathi, Hindi, Kannada, Tamil, Gujarati, Bengali, and more."
    )
    
    // Index of the open answer; null when every answer is collapsed
    var expandedIndex by remember { mutableStateOf<Int?>(0) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton    = {
            Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(cs.primary)) {
                Text("Close", color = cs.onPrimary, fontWeight = FontWeight.Bold)
            }
        },
        title = {
            Text(
                "Frequently Asked Questions",
                color      = cs.onSurface,
                fontSize   = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = spaceGroteskFamily
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // expanded is worked out fresh for every item on each recomposition, so changing
                // expandedIndex restyles all four cards in a single pass.
                faqs.forEachIndexed { i, (q, a) ->
                    val expanded = expandedIndex == i
                    // These animation calls run inside the loop, and each item keeps its own
                    // animation state by call position; that position stays stable only because
                    // the faqs list is fixed. A target of 180 degrees turns the down arrow to
                    // point up while the item is open.
                    val chevronRotation by animateFloatAsState(
                        targetValue  = if (expanded) 180f else 0f,
                        animationSpec = AppMotion.snappySpring,
                        label = "faq_arrow_rot"
                    )
                    // While its item is open the border eases from outline to primary over 180 ms,
                    // and it eases back when the item closes.
                    val borderColor by animateColorAsState(
                        targetValue = if (expanded) cs.primary else cs.outline,
                        animationSpec = tween(180),
                        label = "faq_border"
                    )

                    // The tap handler is attached to the outer Column before padding, so the whole
                    // card, answer included, is the touch target. Tapping the open card sets null
                    // and collapses everything; tapping a closed card sets its index. Example:
                    // with item 0 open, tapping item 2 sets expandedIndex to 2, so item 0
                    // collapses and item 2 expands together.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(cs.background)
                            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
                            .bounceClick(scale = 0.98f) { expandedIndex = if (expanded) null else i }
                            .padding(10.dp)
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment     = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the question all width left over after the 18 dp
                            // icon, so a long question wraps while the arrow stays pinned at the
                            // right edge.
                            Text(
                                q,
                                color      = cs.onSurface,
                                fontSize   = 12.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = spaceGroteskFamily,
                                modifier    = Modifier.weight(1f)
                            )
                            // A null contentDescription marks the arrow as decorative for
                            // accessibility services; the question text carries the meaning.
                            Icon(
                                imageVector        = Icons.Default.KeyboardArrowDown,
                                contentDescription = null,
                                tint               = cs.primary,
                                modifier           = Modifier
                                    .size(18.dp)
                                    .graphicsLayer {
                                        // chevronRotation is read inside the graphicsLayer block,
                                        // so each animation frame only updates the layer instead
                                        // of re-measuring the row.
                                        rotationZ = chevronRotation
                                    }
                            )
                        }
                        // Animated expand / collapse for the answer region
                        AnimatedVisibility(
                            visible = expanded,
                            enter = expandVertically(tween(200)) + fadeIn(tween(180)),
                            exit = shrinkVertically(tween(170)) + fadeOut(tween(130))
                        ) {
                            // The divider and the answer sit in one animated block, so they appear
                            // and disappear together. The exit timings (170 and 130 ms) are
                            // shorter than the enter timings (200 and 180 ms), so collapsing
                            // finishes faster than expanding.
                            Column {
                                // Half-alpha outline makes the divider lighter than the card
                                // border drawn around it.
                                HorizontalDivider(
                                    modifier = Modifier.padding(vertical = 6.dp),
                                    color = cs.outline.copy(alpha = 0.5f)
                                )
                                // onSurfaceVariant sets the answer apart from the question above
                                // it, which uses onSurface and SemiBold.
                                Text(
                                    a,
                                    color       = cs.onSurfaceVariant,
                                    fontSize    = 12.sp,
                                    fontFamily  = spaceGroteskFamily,
                                    lineHeight  = 17.sp
                                )
                            }
                        }
                    }
                }
            }
        },
        containerColor    = cs.surface,
        titleContentColor = cs.onSurface
    )
}

/**
 * Static policy text with no list and no state; its scroll cap is 360 dp, against 380 dp in the
 * other two dialogs.
 */
@Composable
fun PrivacyPolicyDialog(onDismiss: () -> Unit) {
    val cs      = MaterialTheme.colorScheme

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton    = {
            Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(cs.primary)) {
                // The button only dismisses, just like the other dialogs; pressing it does not
                // record that the policy was accepted.
                Text("I Understand", color = cs.onPrimary, fontWeight = FontWeight.Bold)
            }
        },
        title = {
            Text(
                "Privacy Policy",
                color      = cs.onSurface,
                fontSize   = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = spaceGroteskFamily
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Section headings set spaceGroteskFamily, but the body paragraphs below set no
                // fontFamily, so they render in the default text style's font.
                Text("1. Camera & Microphone Usage", color = cs.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
                Text("Camera and optional microphone access are used strictly on-device when capturing photos or recording videos initiated by you.", color = cs.onSurface, fontSize = 12.sp, lineHeight = 17.sp)
                
                Text("2. Location & Address Lookup", color = cs.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
                // Each heading is followed by its paragraph, and the parent's 8 dp spacedBy puts
                // the same gap between every pair, so a new section needs both Text calls added in
                // this order.
                Text("Precise GPS coordinates are read only to display live telemetry and stamp location metadata onto your captured media. Coordinates are used for reverse geocoding street addresses and map previews.", color = cs.onSurface, fontSize = 12.sp, lineHeight = 17.sp)
                
                Text("3. Storage & Media Safety", color = cs.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
                Text("Captured media is saved directly to your device's Phone Gallery via Android MediaStore. Logo selection uses the zero-permission Android Photo Picker — we never scan or read unrelated personal files.", color = cs.onSurface, fontSize = 12.sp, lineHeight = 17.sp)
            }
        },
        containerColor    = cs.surface,
        titleContentColor = cs.onSurface
    )
}
