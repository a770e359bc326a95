/*
 * Draws a compact heading display: a zero-padded bearing and cardinal label above a horizontally
 * scrolling degree ruler. The incoming azimuth is normalized and rounded for the text.
 * computeShortestCompassAngle also turns it into an unwrapped "continuous" angle, so the spring
 * animation takes the short way across 0/360. That animated angle drives CompassAzimuthTape, which
 * redraws ticks, labels and a center pointer relative to the middle of the canvas on every frame.
 * Headings within 3° of north switch the border and accent colors through short tweens, and the
 * box exposes one merged spoken description.
 */
package com.example.ui.components

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.telemetry.CompassManager
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.GlassHudCardBorder
import com.example.ui.theme.ProGold
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/** Shortest continuous tape angle from [previousContinuous] toward normalized [targetNormalized] (0–360). */
internal fun computeShortestCompassAngle(previousContinuous: Float, targetNormalized: Float): Float {
    // Both ends pass through normalizeAzimuth so the subtraction compares headings on the same
    // wrap, then the delta is folded into -180..180. Example: previous 350, target 10 gives delta
    // -340, folded to +20, returning 370, so the tape moves 20° forward instead of 340° back.
    val normalizedTarget = CompassManager.normalizeAzimuth(targetNormalized)
    val currentNormalized = CompassManager.normalizeAzimuth(previousContinuous)
    var delta = normalizedTarget - currentNormalized
    // A delta of exactly ±180 is left unfolded, so a half-turn keeps the sign the subtraction
    // produced.
    if (delta > 180f) delta -= 360f
    if (delta < -180f) delta += 360f
    // The delta is added to the unwrapped previous value, so the result can drift past 360 or
    // below 0 over repeated turns; the tape wraps each tick itself.
    return previousContinuous + delta
}

/**
 * Uppercasing with Locale.US matches abbreviations case-insensitively without locale-specific
 * casing rules; any other text, blank included, is spoken unchanged.
 */
internal fun compassSpokenCardinal(cardinal: String): String = when (cardinal.uppercase(Locale.US)) {
    "N" -> "North"
    "NE" -> "North East"
    "E" -> "East"
    "SE" -> "South East"
    "S" -> "South"
    "SW" -> "South West"
    "W" -> "West"
    "NW" -> "North West"
    else -> cardinal
}

/**
 * Digital compass HUD overlay — translucent glass tape with a scrolling azimuth ruler.
 * Clickable only when [onClick] is given.
 */
@Composable
fun DigitalCompassOverlay(
    azimuthDegrees: Float,
    cardinalDirection: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val normalizedHeading = remember(azimuthDegrees) {
        CompassManager.normalizeAzimuth(azimuthDegrees)
    }
    val displayDegrees = remember(normalizedHeading) {
        // Rounding can reach 360 (359.6 rounds to 360), and the modulo turns that into 0 so the
        // readout shows 000 rather than 360.
        normalizedHeading.roundToInt() % 360
    }
    // A non-blank caller-supplied cardinal wins, even if it disagrees with the heading; only a
    // blank one is derived from the heading.
    val resolvedCardinal = remember(cardinalDirection, normalizedHeading) {
        if (cardinalDirection.isBlank()) {
            CompassManager.getCardinal(normalizedHeading)
        } else {
            cardinalDirection
        }
    }

    // The seed is used only on first composition; afterwards the value changes only through the
    // effect below, which keeps it continuous.
    var continuousTargetAngle by remember { mutableFloatStateOf(normalizedHeading) }
    // Keyed on the normalized heading, so each new reading restarts the effect and folds the
    // shortest delta onto the current continuous value.
    LaunchedEffect(normalizedHeading) {
        continuousTargetAngle = computeShortestCompassAngle(continuousTargetAngle, normalizedHeading)
    }
    // Retargeting while the spring is still moving continues from its current value and velocity,
    // so rapid sensor updates blend instead of snapping.
    val animatedAngle by animateFloatAsState(
        targetValue = continuousTargetAngle,
        animationSpec = spring(dampingRatio = 0.88f, stiffness = 400f),
        label = "compass_tape_angle",
    )

    // Within 3° of north on either side.
    val isAlignedNorth = !(displayDegrees > 3 && displayDegrees < 357)
    val borderTarget = when {
        isAlignedNorth -> StatusDanger.copy(alpha = 0.72f)
        else -> GlassHudCardBorder
    }
    // Border and accent colors fade over 220 ms when the heading crosses the ±3° north band.
    val borderColor by animateColorAsState(borderTarget, tween(220), label = "compass_border_color")

    val accentColor = when {
        isAlignedNorth -> StatusDanger
        else -> ProGold
    }
    val accentAnimated by animateColorAsState(accentColor, tween(220), label = "compass_accent_color")

    // For example, 45 and "NE" yield "Digital compass heading 45 degrees North East".
    val spokenDescription = remember(displayDegrees, resolvedCardinal) {
        "Digital compass heading $displayDegrees degrees ${compassSpokenCardinal(resolvedCardinal)}"
    }

    val shape = RoundedCornerShape(20.dp)
    val interactionSource = remember { MutableInteractionSource() }
    // The click handler and ripple are attached only when onClick is non-null, so a display-only
    // overlay gets no click semantics.
    val clickableModifier = if (onClick != null) {
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = ripple(color = CyberCyan),
            onClick = onClick,
        )
    } else {
        Modifier
    }

    // Modifier order matters: clip precedes background so the gradient follows the rounded shape,
    // and padding comes last so it insets only the content.
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color(0xC210151E),
                        Color(0xB30A0D14),
                    ),
                ),
            )
            .border(1.dp, borderColor, shape)
            .then(clickableModifier)
            .semantics(mergeDescendants = true) {
                // Merging descendants makes the two Text children read as one node with this
                // description.
                contentDescription = spokenDescription
            }
            .testTag("digital_compass_overlay")
            .padding(horizontal = 12.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        // SpaceBetween keeps the readout at the top and the 24 dp tape at the bottom of the
        // remaining 38 dp.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Numeric heading — monospace readout of bearing + cardinal.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // %03d zero-pads the value, so 7 shows as "007°".
                Text(
                    text = String.format(Locale.US, "%03d°", displayDegrees),
                    color = TextWhite,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = robotoMonoFamily,
                    lineHeight = 13.sp,
                    modifier = Modifier.testTag("compass_degree_text"),
                )
                Spacer(modifier = Modifier.width(5.dp))
                Text(
                    text = resolvedCardinal,
                    color = accentAnimated,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = robotoMonoFamily,
                    lineHeight = 13.sp,
                    modifier = Modifier.testTag("compass_cardinal_text"),
                )
            }

            // The tape takes the animated continuous angle, not displayDegrees, so it scrolls
            // smoothly while the text jumps straight to the new value.
            CompassAzimuthTape(
                continuousAzimuth = animatedAngle,
                accentColor = accentAnimated,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(24.dp),
            )
        }
    }
}

/**
 * Continuous scrolling azimuth ruler with ticks and labels fading toward the edges.
 */
@Composable
private fun CompassAzimuthTape(
    continuousAzimuth: Float,
    accentColor: Color,
    modifier: Modifier = Modifier,
) {
    // Both paints are remembered and mutated during each draw (textSize, color) instead of being
    // reallocated every frame.
    val primaryPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
    }
    val secondaryPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
        }
    }
    val pointerPath = remember { Path() }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // A zero-size canvas would make pxPerDeg zero, so nothing is drawn.
        if (w <= 0f || h <= 0f) return@Canvas

        val centerX = w / 2f
        val halfFovDegrees = 68f
        // 68° is visible on each side of center. Example: a width of 340 px gives centerX 170 and
        // 2.5 px per degree.
        val pxPerDeg = centerX / halfFovDegrees

        // Text sizes are in pixels and clamped. Example: a 72 px tall tape gives 31.68 for primary
        // labels and 24.48 for secondary ones.
        primaryPaint.textSize = (h * 0.44f).coerceIn(18f, 34f)
        secondaryPaint.textSize = (h * 0.34f).coerceIn(14f, 26f)

        val tickStep = 5
        // Both bounds snap outward to multiples of 5 so ticks stay on fixed degrees while the tape
        // scrolls. Example: azimuth 372 gives 300..440.
        val startDeg = (floor((continuousAzimuth - halfFovDegrees) / tickStep) * tickStep).toInt()
        val endDeg = (ceil((continuousAzimuth + halfFovDegrees) / tickStep) * tickStep).toInt()

        val tickTopY = 2.dp.toPx()
        val labelBaselineY = h - 1.5.dp.toPx()

        for (rawDeg in startDeg..endDeg step tickStep) {
            val offsetDeg = rawDeg - continuousAzimuth
            val x = centerX + offsetDeg * pxPerDeg
            // Ticks produced by the outward rounding that fall beyond either edge are skipped.
            if (x < 0f || x > w) continue

            val normalizedDist = (abs(offsetDeg) / halfFovDegrees).coerceIn(0f, 1f)
            // The quadratic falloff stays bright near center and fades at the edges: a 34° offset
            // gives 0.75, and the floor of 0.08 keeps edge ticks faintly visible.
            val edgeAlpha = (1f - normalizedDist * normalizedDist).coerceIn(0.08f, 1f)

            // Double modulo wraps negative and large continuous degrees, so -5 becomes 355 and 370
            // becomes 10.
            val wrappedDeg = ((rawDeg % 360) + 360) % 360
            val isMajorTick = wrappedDeg % 15 == 0
            val isPrimaryCardinal = wrappedDeg % 90 == 0
            // Multiples of 90 are excluded here so 0/90/180/270 fall only into the cardinal
            // branch.
            val isInterCardinal = wrappedDeg % 45 == 0 && !isPrimaryCardinal

            val tickHeight = when {
                isPrimaryCardinal -> 7.dp.toPx()
                isInterCardinal -> 5.5.dp.toPx()
                isMajorTick -> 4.dp.toPx()
                else -> 2.5.dp.toPx()
            }

            // North is checked first so its tick takes the danger color rather than the white used
            // for other cardinals.
            val tickColor = when {
                wrappedDeg == 0 -> StatusDanger.copy(alpha = edgeAlpha)
                isPrimaryCardinal -> TextWhite.copy(alpha = edgeAlpha)
                isInterCardinal -> CyberCyan.copy(alpha = 0.85f * edgeAlpha)
                else -> TextGray.copy(alpha = 0.55f * edgeAlpha)
            }

            drawLine(
                color = tickColor,
                start = Offset(x, tickTopY),
                end = Offset(x, tickTopY + tickHeight),
                strokeWidth = if (isPrimaryCardinal) 1.8.dp.toPx() else 1.dp.toPx(),
                cap = StrokeCap.Round,
            )

            // Only the eight 45° positions get a label; every other tick is line-only.
            val label = when (wrappedDeg) {
                0 -> "N"
                90 -> "E"
                180 -> "S"
                270 -> "W"
                45 -> "NE"
                135 -> "SE"
                225 -> "SW"
                315 -> "NW"
                else -> null
            }
            if (label != null) {
                val paint = if (isPrimaryCardinal) primaryPaint else secondaryPaint
                paint.color = when {
                    // Native ARGB ints are built by hand from edgeAlpha; secondary labels top out
                    // at alpha 210 instead of 255.
                    wrappedDeg == 0 -> android.graphics.Color.argb((255f * edgeAlpha).toInt(), 255, 61, 113)
                    isPrimaryCardinal -> android.graphics.Color.argb((255f * edgeAlpha).toInt(), 248, 250, 252)
                    else -> android.graphics.Color.argb((210f * edgeAlpha).toInt(), 148, 163, 184)
                }
                // Because textAlign is CENTER, x is the label's horizontal center, and the
                // baseline sits 1.5 dp above the bottom edge.
                drawContext.canvas.nativeCanvas.drawText(label, x, labelBaselineY, paint)
            }
        }

        // Center pointer — vertical tether + inverted heading chevron under the numeric row.
        val pointerHalfWidth = 3.5.dp.toPx()
        val pointerHeight = 4.dp.toPx()
        // The remembered path is reset every frame and rebuilt as a downward-pointing triangle
        // hanging from the top edge at center.
        pointerPath.reset()
        pointerPath.moveTo(centerX, pointerHeight)
        pointerPath.lineTo(centerX - pointerHalfWidth, 0f)
        pointerPath.lineTo(centerX + pointerHalfWidth, 0f)
        pointerPath.close()
        drawPath(pointerPath, accentColor)

        // The tether runs from the chevron tip to 45% of the tape height, in a dimmed accent
        // color.
        drawLine(
            color = accentColor.copy(alpha = 0.55f),
            start = Offset(centerX, pointerHeight),
            end = Offset(centerX, h * 0.45f),
            strokeWidth = 1.2.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}
