/*
 * Builds the Compose HUD pieces drawn over a camera preview: a label pill with a logo, 1x/2x zoom
 * chips, a grid and spirit-level overlay, and a GPS location card. GpsLocationHudCard puts
 * ZoomPresetPill and CameraLabelPill above a glass capsule that holds a map thumbnail and
 * telemetry text. The thumbnail comes from MapTileFetcher in a LaunchedEffect keyed on coordinates
 * scaled by 1000, and it is kept in remembered state for that card. Every other piece works only
 * from its parameters and animated values derived from them, so recomposition is the only ordering
 * involved.
 */
package com.example.ui.components

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.model.AppLanguage
import com.example.data.model.AppLocalization
import com.example.data.model.GridMode
import com.example.data.model.SensorTelemetry
import com.example.data.telemetry.MapTileFetcher
import com.example.ui.theme.GlassBorderSubtle
import com.example.ui.theme.GlassHudCardBorder
import com.example.ui.theme.GlassHudCardBottom
import com.example.ui.theme.GlassHudCardTop
import com.example.ui.theme.GlassHudDark
import com.example.ui.theme.ProBlueBright
import com.example.ui.theme.ProGold
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.StatusVerified
import java.util.Locale
import kotlin.math.abs

/**
 * Shows one rounded dark pill with an 18dp circular logo followed by a single-line label. A
 * supplied bitmap is used as the logo, otherwise the bundled app logo drawable.
 */
@Composable
fun CameraLabelPill(
    label: String,
    logoBitmap: Bitmap?,
    stampLanguage: AppLanguage = AppLanguage.ENGLISH,
    modifier: Modifier = Modifier
) {
    // The raw label is passed through AppLocalization for the stamp language, so what is shown can
    // differ from the label argument. GpsLocationHudCard passes a label it has already resolved
    // with the same language.
    val resolvedLabel = AppLocalization.resolveDisplayLabel(label, stampLanguage)
    // The resolved label and the bitmap are paired as the value given to PopOnChange, so a change
    // to either one counts as a change. The caller's modifier goes to PopOnChange, not to the Row.
    PopOnChange(value = Pair(resolvedLabel, logoBitmap), modifier = modifier, peakScale = 1.06f) {
        // Order matters here: clip comes before background and border so both follow the 18dp
        // corners, and animateContentSize comes before padding so width changes from a new label
        // are animated over 200ms.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(GlassHudDark)
                .border(1.dp, GlassBorderSubtle, RoundedCornerShape(18.dp))
                .animateContentSize(animationSpec = tween(200, easing = FastOutSlowInEasing))
                .padding(horizontal = 9.dp, vertical = 4.5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A Bitmap that is not null takes priority over the drawable. Both branches use the
            // same 18dp circle crop, so switching between them does not change the layout.
            if (logoBitmap != null) {
                // The conversion to ImageBitmap is remembered with the Bitmap as key, so it runs
                // again only when a different Bitmap object arrives, not on every recomposition.
                val imageBitmap = remember(logoBitmap) { logoBitmap.asImageBitmap() }
                Image(
                    bitmap = imageBitmap,
                    contentDescription = "Company Logo",
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                Image(
                    painter = painterResource(id = R.drawable.ic_app_logo),
                    contentDescription = "Fieldcam App Logo",
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            Spacer(modifier = Modifier.width(6.dp))
            // Long labels are cut to one line with an ellipsis, so the pill's height stays fixed
            // whatever the text length.
            Text(
                text = resolvedLabel,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * 1x / 2x zoom quick-preset chips. The selected chip is gold-filled;
 * tapping calls [onSelectZoom] with the ratio directly.
 */
@Composable
fun ZoomPresetPill(
    selectedZoomRatio: Float,
    onSelectZoom: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // The preset list has no remember key, so it is built once per composition slot. Each entry
    // pairs the ratio passed to onSelectZoom with its chip text.
    val presets = remember { listOf(1f to "1x", 2f to "2x") }
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(GlassHudDark)
            .border(1.dp, GlassBorderSubtle, RoundedCornerShape(20.dp))
            .padding(horizontal = 4.dp, vertical = 3.dp)
            .testTag("zoom_preset_pill"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Example: a ratio of 1.1 is 0.1 from 1x and selects it, while 1.5 is 0.5 from both
        // presets and selects neither. The presets are 1.0 apart, so at most one chip can be
        // highlighted.
        presets.forEach { (ratio, label) ->
            // Tolerance (not exact float equality) so a nearby zoom ratio still highlights.
            val selected = abs(selectedZoomRatio - ratio) < 0.15f
            // Each chip has its own animated background and text colour. These calls sit inside
            // forEach over a fixed list, so their call order, and with it their remembered state,
            // stays stable between recompositions.
            val bg by animateColorAsState(
                targetValue = if (selected) ProGold else Color.Transparent,
                animationSpec = tween(180), label = "zoom_chip_bg"
            )
            val fg by animateColorAsState(
                targetValue = if (selected) Color(0xFF0A0D12) else Color.White,
                animationSpec = tween(180), label = "zoom_chip_text"
            )
            // Tapping a chip always reports its exact preset ratio, even when that chip is already
            // highlighted. The test tag is built from the label, giving zoom_preset_1x and
            // zoom_preset_2x.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(bg)
                    .bounceClick(scale = 0.9f) { onSelectZoom(ratio) }
                    .padding(horizontal = 10.dp, vertical = 3.5.dp)
                    .testTag("zoom_preset_$label"),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = label,
                    color = fg,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif
                )
            }
        }
    }
}

/**
 * Full-screen overlay drawing rule-of-thirds, 4x4 and phi composition grids
 * and a horizontal Spirit Level (bubble level) indicating device roll tilt.
 */
@Composable
fun ProGridAndLevelOverlay(
    gridMode: GridMode,
    isLevelEnabled: Boolean,
    tiltDegrees: Float, // Device roll angle in degrees
    modifier: Modifier = Modifier
) {
    // With both features off, the composable returns before any state is created. Turning one back
    // on starts the animations again from the current tilt and grid values. If the grid is
    // switched off while the level is also off, the fade-out is skipped and the grid disappears at
    // once.
    if (gridMode == GridMode.OFF && !isLevelEnabled) return

    // Spring-smooth animated tilt tracking
    val animatedTilt by animateFloatAsState(
        targetValue = tiltDegrees,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = 320f),
        label = "horizon_tilt"
    )

    // Level is considered perfectly horizontal if within 1.8 degrees
    val isLevel = abs(animatedTilt) <= 1.8f
    // The line and circle colour follows the smoothed tilt, not the raw input, so it turns green
    // only after the spring has settled within 1.8 degrees of level.
    val levelColor by animateColorAsState(
        targetValue = if (isLevel) StatusVerified else Color.White,
        animationSpec = tween(180),
        label = "horizon_level_color"
    )
    // The grid fades between 0 and 1 over 200ms. When the mode is OFF while the level stays on,
    // the value fades toward 0 and the canvas stops drawing lines once it drops to 0.01 or below.
    val gridAlpha by animateFloatAsState(
        targetValue = if (gridMode == GridMode.OFF) 0f else 1f,
        animationSpec = tween(200),
        label = "grid_alpha"
    )

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // All lines are placed as fractions of the canvas size, so the grids scale with any aspect
        // ratio and need no fixed dimensions.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            if (gridAlpha > 0.01f) {
                // The line alpha follows the fade: at full fade-in, alpha is 1 × 0.36 = 0.36, and
                // halfway through it is 0.18.
                val lineColor = Color.White.copy(alpha = gridAlpha * 0.36f)
                val strokeWidth = 1.dp.toPx()

                // During a fade-out gridMode is already OFF, so that branch draws nothing. The
                // fade therefore only appears when a grid is switched on, or when one grid mode
                // replaces another.
                when (gridMode) {
                    GridMode.OFF -> { /* skip */ }
                    GridMode.GRID_3X3 -> {
                        // Vertical lines
                        for (i in 1 until 3) {
                            // Only the two inner lines are drawn, never the edges. On a 1080px
                            // wide canvas they fall at x = 360 and 720.
                            val xPos = (i.toFloat() / 3f) * w
                            drawLine(lineColor, Offset(xPos, 0f), Offset(xPos, h), strokeWidth)
                        }
                        // Horizontal lines
                        for (i in 1 until 3) {
                            val yPos = (i.toFloat() / 3f) * h
                            drawLine(lineColor, Offset(0f, yPos), Offset(w, yPos), strokeWidth)
                        }
                    }
                    GridMode.GRID_4X4 -> {
                        // Vertical lines
                        for (i in 1 until 4) {
                            // Three inner lines split the canvas into quarters. On a 1080px wide
                            // canvas they fall at x = 270, 540 and 810.
                            val xPos = (i.toFloat() / 4f) * w
                            drawLine(lineColor, Offset(xPos, 0f), Offset(xPos, h), strokeWidth)
                        }
                        // Horizontal lines
                        for (i in 1 until 4) {
                            val yPos = (i.toFloat() / 4f) * h
                            drawLine(lineColor, Offset(0f, yPos), Offset(w, yPos), strokeWidth)
                        }
                    }
                    GridMode.PHI -> {
                        // Golden ratio phi points: 0.381966, 0.618034
                        val phi1 = 0.381966f
                        // The two fractions add up to 1, so the lines sit symmetrically about the
                        // centre. On a 1000px canvas they fall at 382 and 618.
                        val phi2 = 0.618034f
                        // The golden-ratio grid uses gold at alpha 0.48 × gridAlpha, which is
                        // stronger than the 0.36 white used by the other grids.
                        val goldenLineColor = ProGold.copy(alpha = gridAlpha * 0.48f) // Highlight golden grid

                        // Vertical lines
                        drawLine(goldenLineColor, Offset(w * phi1, 0f), Offset(w * phi1, h), strokeWidth)
                        drawLine(goldenLineColor, Offset(w * phi2, 0f), Offset(w * phi2, h), strokeWidth)
                        // Horizontal lines
                        drawLine(goldenLineColor, Offset(0f, h * phi1), Offset(w, h * phi1), strokeWidth)
                        drawLine(goldenLineColor, Offset(0f, h * phi2), Offset(w, h * phi2), strokeWidth)
                    }
                }
            }

            if (isLevelEnabled) {
                // Every level element is centred on the canvas midpoint, whatever the grid mode.
                val cx = w / 2f
                val cy = h / 2f

                // 1. Static horizontal alignment markers (wings)
                val wingSpan = 64.dp.toPx()
                // The wings run from 36dp to 64dp on each side of the centre. The 28dp circle
                // therefore sits inside the gap between them, and the wings never rotate.
                val wingSpacing = 36.dp.toPx()

                // Left wing
                drawLine(
                    Color(0x99FFFFFF),
                    Offset(cx - wingSpan, cy),
                    Offset(cx - wingSpacing, cy),
                    2.dp.toPx()
                )
                // Right wing
                drawLine(
                    Color(0x99FFFFFF),
                    Offset(cx + wingSpacing, cy),
                    Offset(cx + wingSpan, cy),
                    2.dp.toPx()
                )

                // Alignment center constraints (circle)
                drawCircle(
                    color = levelColor.copy(alpha = 0.72f),
                    radius = 28.dp.toPx(),
                    center = Offset(cx, cy),
                    style = Stroke(width = 1.5.dp.toPx())
                )

                // 2. Animated level indicator line, rotated about the center
                val tiltDrift = (-animatedTilt) // Counter-rotates it to stay horizontal in space
                // The level line is rotated by the negative of the tilt. Example: a tilt of +5
                // turns the line −5 degrees about the centre. Its 26dp half-length keeps it inside
                // the 28dp circle at any angle.
                rotate(degrees = tiltDrift, pivot = Offset(cx, cy)) {
                    drawLine(
                        color = levelColor,
                        start = Offset(cx - 26.dp.toPx(), cy),
                        end = Offset(cx + 26.dp.toPx(), cy),
                        strokeWidth = 2.5.dp.toPx()
                    )
                }
            }
        }

        // Numerical angle readout if level is active
        AnimatedVisibility(
            visible = isLevelEnabled,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(top = 82.dp),
            enter = fadeIn(tween(180)) + scaleIn(tween(180), initialScale = 0.85f),
            exit = fadeOut(tween(150)) + scaleOut(tween(150), targetScale = 0.85f)
        ) {
            // The readout is placed 82dp below the centre by its padding, which keeps it clear of
            // the wings and circle. It fades and scales between 0.85 and 1 as the level is turned
            // on or off.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0x99000000))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Locale.US keeps a dot as the decimal mark, and the plus flag always shows a
                // sign. Example: 2.34 becomes "+2.3°" and 0 becomes "+0.0°". The text switches
                // colour at once, while the drawn line's colour is animated.
                Text(
                    text = String.format(Locale.US, "%+.1f°", animatedTilt),
                    color = if (isLevel) StatusVerified else Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = robotoMonoFamily
                )
            }
        }
    }
}

/**
 * Builds the full location card. The zoom chips are optional and sit above the rest, the label
 * pill is aligned to the end, and the capsule below pairs a map thumbnail with the title, address,
 * coordinates, time and note lines.
 */
@Composable
fun GpsLocationHudCard(
    telemetry: SensorTelemetry,
    customLabel: String,
    customLogoBitmap: Bitmap?,
    customOverlayText: String,
    stampLanguage: AppLanguage = AppLanguage.ENGLISH,
    zoomRatio: Float = 1.0f,
    onSelectZoom: ((Float) -> Unit)? = null,
    onEditNoteClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Holds the last successfully fetched map tile thumbnail
    var mapThumbnail by remember { mutableStateOf<Bitmap?>(null) }

    // Track integer keys of coordinates to trigger map loading/updates dynamically
    val tileLatKey = (telemetry.latitude * 1000.0).toInt()
    // Example: a latitude of 12.34567 gives 12345, so the key changes for each 0.001 degree step.
    // toInt truncates toward zero, so −0.0009 and 0.0009 both give 0.
    val tileLonKey = (telemetry.longitude * 1000.0).toInt()

    // The effect is cancelled and relaunched whenever a coordinate key or the GPS lock flag
    // changes. Movement smaller than one key step does not fetch again, even though the latest
    // exact coordinates are what get sent.
    LaunchedEffect(tileLatKey, tileLonKey, telemetry.isGpsLocked) {
        if (telemetry.hasCoordinates) {
            val bmp = MapTileFetcher.getSatelliteThumbnail(
                latitude = telemetry.latitude,
                longitude = telemetry.longitude
            )
            // A null result leaves the previous tile in place, so a failed fetch never blanks a
            // thumbnail that is already shown.
            if (bmp != null) {
                mapThumbnail = bmp
            }
        }
    }

    // The stamp strings supply every localized prefix, placeholder message and date locale that
    // the text rows below use.
    val stampStrings = AppLocalization.getStampStrings(stampLanguage)
    val resolvedLabel = AppLocalization.resolveDisplayLabel(customLabel, stampLanguage)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("gps_location_hud_card"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Tap-selectable 1x / 2x presets, only when a zoom handler is provided.
        if (onSelectZoom != null) {
            // The zoom chips are centred while the pill below is end-aligned. The 6dp spacer is
            // added only together with the chips, so no gap is left when they are missing.
            ZoomPresetPill(
                selectedZoomRatio = zoomRatio,
                onSelectZoom = onSelectZoom,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            Spacer(modifier = Modifier.height(6.dp))
        }

        // 1. Custom Label / Logo Camera pill at top right
        CameraLabelPill(
            label = resolvedLabel,
            logoBitmap = customLogoBitmap,
            stampLanguage = stampLanguage,
            modifier = Modifier.align(Alignment.End)
        )

        // The capsule below has an IntrinsicSize.Min height, which lets the data column's
        // fillMaxHeight match the taller of the 86dp square thumbnail and the text stack.
        Spacer(modifier = Modifier.height(6.dp))

        // 2. HUD glass capsule
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .clip(RoundedCornerShape(18.dp))
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            GlassHudCardTop,
                            GlassHudCardBottom
                        )
                    )
                )
                .border(
                    width = 1.dp,
                    color = GlassHudCardBorder,
                    shape = RoundedCornerShape(18.dp)
                )
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            // Left element: Compact Map Thumbnail box (SAT-badged)
            Box(
                modifier = Modifier
                    .width(86.dp)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF1F2B21)) // dark fallback
                    .border(1.dp, Color(0x52FFFFFF), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // mapThumbnail is never reset to null, so the sketched fallback only shows
                // before the first successful fetch. After that, each new tile crossfades from the
                // previous one.
                Crossfade(
                    targetState = mapThumbnail,
                    animationSpec = tween(220),
                    label = "map_thumb_crossfade",
                    content = TacticalHudOverlaySingletons.mapThumbnailContent
                )

                // Small Red Location Pin in the center
                Icon(
                    imageVector = Icons.Default.LocationOn,
                    contentDescription = "Location Pin",
                    modifier = Modifier.size(26.dp),
                    tint = Color(0xFFEF4444)
                )

                // Small "SAT" badge with compact line height
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(5.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(0xD90A0D12))
                        .padding(horizontal = 5.dp, vertical = 1.5.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The fixed 9sp line height keeps the SAT badge short enough to sit in the
                    // thumbnail's corner.
                    Text(
                        text = "SAT",
                        color = Color.White,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = robotoMonoFamily,
                        lineHeight = 9.sp
                    )
                }
            }

            // Right element: Data details
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // The title row gives the title weight(1f), so the optional edit icon keeps its
                // space and a long title is the part that gets an ellipsis.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Telemetry picks the title text; the localized scanning message is passed in
                    // for it to use in place of a real title.
                    Text(
                        text = telemetry.cardTitleLocalized(stampStrings.scanningGpsMessage),
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.SansSerif,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    // The edit icon and its 6dp spacer appear only when a handler is given, and a
                    // tap calls that handler with no arguments.
                    if (onEditNoteClick != null) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit Note",
                            modifier = Modifier
                                .size(15.dp)
                                .clickable { onEditNoteClick() }
                                .testTag("hud_edit_note_button"),
                            tint = Color(0xB3FFFFFF)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(2.dp))

                // Same pattern as the title: the localized waiting-for-fix message is handed to
                // telemetry for when no address is available.
                Text(
                    text = telemetry.cardAddressLocalized(stampStrings.waitingForFixMessage),
                    color = Color(0xE0F1F5F9),
                    fontSize = 9.5.sp,
                    fontFamily = FontFamily.SansSerif,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    lineHeight = 11.5.sp
                )

                Spacer(modifier = Modifier.height(3.dp))

                // Each run of three spaces in the coordinate string becomes a spaced pipe.
                // Example: "A   B" turns into "A  |  B". A string with no triple space is shown
                // unchanged.
                Text(
                    text = telemetry
                        .cardLatLongLocalized(stampStrings.latPrefix, stampStrings.lonPrefix)
                        .replace("   ", "  |  "),
                    color = ProGold,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = robotoMonoFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(modifier = Modifier.height(2.dp))

                // Date and time are formatted with the stamp language's locale, not the device
                // locale, so the card matches the chosen stamp language.
                Text(
                    text = telemetry.cardDateTimeForLocale(stampStrings.dateTimeLocale),
                    color = Color(0xCCF1F5F9),
                    fontSize = 9.5.sp,
                    fontFamily = FontFamily.SansSerif,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(modifier = Modifier.height(4.dp))
                // The thin divider separates the telemetry rows from the note line below it.
                HorizontalDivider(thickness = 0.6.dp, color = Color(0x2EFFFFFF))
                Spacer(modifier = Modifier.height(3.dp))

                // The overlay text is trimmed first, so a note that holds only whitespace counts
                // as blank.
                val rawOverlay = customOverlayText.trim()
                // A blank note falls back to a default built from the raw customLabel, not the
                // resolved one, together with the stamp language.
                val actualOverlayText = if (rawOverlay.isBlank()) {
                    AppLocalization.resolveDefaultWatermarkNote(customLabel, stampLanguage)
                } else {
                    rawOverlay
                }

                // The note has two styled spans: the localized prefix in blue semibold followed by
                // ": ", then the note text in near-white.
                val annotatedNote = buildAnnotatedString {
                    withStyle(style = SpanStyle(color = ProBlueBright, fontWeight = FontWeight.SemiBold)) {
                        append("${stampStrings.notePrefix}: ")
                    }
                    withStyle(style = SpanStyle(color = Color(0xF0FFFFFF))) {
                        append(actualOverlayText)
                    }
                }

                // The colours come from the annotated spans, and the note is cut to one line like
                // the other data rows so the capsule height stays fixed.
                Text(
                    text = annotatedNote,
                    fontSize = 9.5.sp,
                    fontFamily = FontFamily.SansSerif,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
