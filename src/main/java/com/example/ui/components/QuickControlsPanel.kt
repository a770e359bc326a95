/*
 * Renders a rounded quick-controls panel that shows camera settings as tappable tiles and reports
 * taps through callbacks, keeping no setting state of its own. QuickControlsPanel takes the
 * current ratio, grid, timer, sound and level values as parameters. From each value it works out a
 * tile's value text and active flag, then hands them to QuickControlTile. The tile animates its
 * background, icon tint and label colour toward an active or idle palette. A tile changes only
 * when the caller recomposes the panel with new values after a callback fires. SplitLevelIcon
 * draws the level tile's icon on a Canvas, using the tint the tile supplies.
 */
package com.example.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.model.CameraAspectRatio
import com.example.data.model.GridMode
import com.example.data.model.TimerOption
import com.example.ui.theme.spaceGroteskFamily

/**
 * Quick controls surface with ratio, grid, timer, sound and level tiles and an entry to all settings.
 */
@Composable
fun QuickControlsPanel(
    aspectRatio: CameraAspectRatio,
    gridMode: GridMode,
    timerOption: TimerOption,
    isShutterSoundEnabled: Boolean,
    isCameraLevelEnabled: Boolean,
    onCycleRatio: () -> Unit,
    onCycleGrid: () -> Unit,
    onCycleTimer: () -> Unit,
    onToggleSound: () -> Unit,
    onToggleLevel: () -> Unit,
    onAllSettingsClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each tile fires a TextHandleMove haptic before its callback runs; the footer link has none.
    val haptic = LocalHapticFeedback.current
    // The same shape is passed to both clip and border, so the 0.8dp outline follows the clipped
    // 28dp corners instead of drawing square ones.
    val shape = RoundedCornerShape(28.dp)

    // Modifier order matters here. Clip comes before background, so the translucent fill is
    // rounded. The empty clickable comes before padding, so the whole panel, padding included,
    // absorbs taps and they never reach whatever lies underneath. Indication is null, so those
    // absorbed taps show no ripple.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color(0xF0171C22))
            .border(0.8.dp, Color(0x26FFFFFF), shape)
            // Swallows taps on the panel background without a ripple
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
            .padding(start = 18.dp, end = 18.dp, top = 20.dp, bottom = 10.dp)
            .testTag("quick_controls_panel")
    ) {
        // Title
        Text(
            text = "Quick controls",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = spaceGroteskFamily,
            letterSpacing = (-0.3).sp
        )

        Spacer(Modifier.height(3.dp))

        Text(
            text = "Keep your focus on the shot.",
            color = Color(0xFF94A3B8),
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = spaceGroteskFamily
        )

        Spacer(Modifier.height(18.dp))

        // Primary tiles row: Ratio, Grid and Timer
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The ratio tile counts as active for every ratio except RATIO_4_3, so 4:3 is the only
            // ratio shown in the idle palette. Each of the three top tiles has weight 1f. On a
            // 300dp-wide row, for example, 20dp goes to the two 10dp gaps and each tile gets about
            // 93.3dp.
            QuickControlTile(
                value = aspectRatio.label,
                label = "Ratio",
                isActive = aspectRatio != CameraAspectRatio.RATIO_4_3,
                onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onCycleRatio() },
                iconContent = { tint ->
                    Icon(painter = painterResource(R.drawable.ic_aspect_ratio), contentDescription = "Ratio",
                        modifier = Modifier.size(19.dp), tint = tint)
                },
                modifier = Modifier.weight(1f),
                testTag = "ratio_toggle_button"
            )

            // The grid tile is active for every GridMode except OFF. Its value text comes straight
            // from gridMode.label.
            QuickControlTile(
                value = gridMode.label,
                label = "Grid",
                isActive = gridMode != GridMode.OFF,
                onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onCycleGrid() },
                iconContent = { tint ->
                    Icon(painter = painterResource(R.drawable.ic_grid_icon), contentDescription = "Grid",
                        modifier = Modifier.size(19.dp), tint = tint)
                },
                modifier = Modifier.weight(1f),
                testTag = "grid_toggle_button"
            )

            // The timer tile follows the same rule: active unless TimerOption.OFF. Its text is
            // timerOption.label, so whatever delay the label shows appears in the tile.
            QuickControlTile(
                value = timerOption.label,
                label = "Timer",
                isActive = timerOption != TimerOption.OFF,
                onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onCycleTimer() },
                iconContent = { tint ->
                    Icon(imageVector = Icons.Outlined.Timer, contentDescription = "Timer", modifier = Modifier.size(19.dp), tint = tint)
                },
                modifier = Modifier.weight(1f),
                testTag = "timer_toggle_button"
            )
        }

        Spacer(Modifier.height(10.dp))

        // Second row: Sound and Level
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One flag drives three things at once: the "On"/"Off" text, the active palette, and
            // the choice between the VolumeUp and VolumeOff icons. With only two weighted tiles,
            // this row's tiles are wider than those in the top row. On the same 300dp row each
            // gets 145dp, because there is one 10dp gap.
            QuickControlTile(
                value = if (isShutterSoundEnabled) "On" else "Off",
                label = "Sound",
                isActive = isShutterSoundEnabled,
                onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onToggleSound() },
                iconContent = { tint ->
                    Icon(
                        imageVector = if (isShutterSoundEnabled) Icons.AutoMirrored.Outlined.VolumeUp else Icons.AutoMirrored.Outlined.VolumeOff,
                        contentDescription = "Sound",
                        modifier = Modifier.size(19.dp),
                        tint = tint
                    )
                },
                modifier = Modifier.weight(1f),
                testTag = "shutter_sound_button"
            )

            // The level tile reuses SplitLevelIcon at the same 19dp size as the other icons, so
            // all tiles line up. It receives the tile's animated tint like any other icon.
            QuickControlTile(
                value = if (isCameraLevelEnabled) "On" else "Off",
                label = "Level",
                isActive = isCameraLevelEnabled,
                onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onToggleLevel() },
                iconContent = { tint ->
                    SplitLevelIcon(tint = tint, modifier = Modifier.size(19.dp))
                },
                modifier = Modifier.weight(1f),
                testTag = "level_toggle_button"
            )
        }

        Spacer(Modifier.height(8.dp))

        // Footer row
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onAllSettingsClick)
                .padding(horizontal = 4.dp, vertical = 10.dp)
                .testTag("settings_button"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // This row's clickable calls onAllSettingsClick directly, unlike the tiles, so it
            // plays no haptic. The heightIn keeps the touch target at least 48dp tall. The row is
            // not fillMaxWidth, so only the text, the 8dp gap, the chevron and the 4dp side
            // padding respond to taps.
            Text(
                text = "All settings",
                color = Color(0xFF7CB8FF),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = spaceGroteskFamily
            )
            Spacer(Modifier.width(8.dp))
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = "Open all settings",
                modifier = Modifier.size(17.dp),
                tint = Color(0xFF7CB8FF)
            )
        }
    }
}

/**
 * Draws one tile with an icon and a one-line value at the top and a smaller label at the bottom.
 * All three colours are derived from isActive. The caller supplies the icon as a lambda that
 * receives the current icon tint.
 */
@Composable
private fun QuickControlTile(
    value: String,
    label: String,
    isActive: Boolean,
    onClick: () -> Unit,
    iconContent: @Composable (tint: Color) -> Unit,
    modifier: Modifier = Modifier,
    testTag: String
) {
    // All three colour animations use the same 170ms tween, so the background, icon and label
    // change together when isActive flips. On first composition each value starts at its target,
    // so nothing animates until isActive changes.
    val bgColor by animateColorAsState(
        targetValue = if (isActive) Color(0xFF143C66) else Color(0xFF232931),
        animationSpec = tween(170),
        label = "qc_tile_bg"
    )
    val iconTint by animateColorAsState(
        targetValue = if (isActive) Color(0xFF5EA8FF) else Color.White,
        animationSpec = tween(170),
        label = "qc_tile_icon"
    )
    val labelTint by animateColorAsState(
        targetValue = if (isActive) Color(0xFF93B4D8) else Color(0xFF8C96A5),
        animationSpec = tween(170),
        label = "qc_tile_label"
    )

    // The height is fixed at 86dp, and SpaceBetween pins the value row to the top and the label to
    // the bottom whatever the text sizes are. Clip comes before background and bounceClick, so the
    // fill is rounded. Padding comes after bounceClick, so the tap area covers the full tile.
    Column(
        modifier = modifier
            .height(86.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(bgColor)
            .bounceClick(scale = 0.94f, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp)
            .testTag(testTag),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // Value row: icon + value in a horizontal flow
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The icon receives the animated tint rather than the raw target, so a caller-drawn
            // icon such as SplitLevelIcon fades along with the tile.
            iconContent(iconTint)
            Spacer(Modifier.width(7.dp))
            // With maxLines = 1 and an ellipsis, a long value such as a wordy grid label is cut
            // off on one line. It cannot wrap and push the label out of the fixed 86dp height.
            Text(
                text = value,
                color = Color.White,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = spaceGroteskFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Label below
        Text(
            text = label,
            color = labelTint,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = spaceGroteskFamily,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Small split level icon drawn in Canvas: a rounded rectangle outline with a center divider line.
 */
@Composable
internal fun SplitLevelIcon(tint: Color, modifier: Modifier = Modifier) {
    // Every measure is a fraction of the canvas size, so the icon scales with whatever size the
    // modifier gives. For a 19×19 canvas the rectangle is 10.64 tall starting at 4.18, inset by
    // 1.52 on each side, and 15.96 wide. The divider runs at x = 9.5 from 4.18 to 14.82.
    Canvas(modifier = modifier) {
        val s = size
        // The stroke is converted from dp, so its thickness stays constant across densities. A
        // stroke is centred on its path, so half of it, 0.85dp, sits outside the rectangle. At
        // 19dp the 1.52dp side inset leaves room for that half, so it is not cut at the canvas
        // edge.
        val strokeW = 1.7.dp.toPx()

        // Outer subtle rectangle outline
        val rectH = s.height * 0.56f
        // Subtracting the rectangle height and halving the remainder centres the rectangle
        // vertically. For example, a 19-tall canvas leaves 4.18 above and 4.18 below.
        val rectTop = (s.height - rectH) / 2f
        val pad = s.width * 0.08f
        val rectW = s.width - pad * 2f
        drawRoundRect(
            color = tint,
            topLeft = Offset(pad, rectTop),
            size = Size(rectW, rectH),
            style = Stroke(width = strokeW),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx(), 2.dp.toPx())
        )

        // Center divider line
        val cx = s.width / 2f
        // The line ends exactly on the rectangle's top and bottom edges. Butt caps stop the stroke
        // at those endpoints, so the divider meets the outline without poking through it.
        drawLine(
            color = tint,
            start = Offset(cx, rectTop),
            end = Offset(cx, rectTop + rectH),
            strokeWidth = strokeW,
            cap = StrokeCap.Butt
        )
    }
}
