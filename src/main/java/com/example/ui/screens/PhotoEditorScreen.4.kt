package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PhotoFilterPreset
import com.example.ui.components.AppMotion
import com.example.ui.components.bounceClick
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.spaceGroteskFamily

// Helpers that read and update the editor state, the graphics-layer and colour
// lookups used by the editor controls, and the tab item composable.
private fun animatedIconRotationValue(animatedIconRotation: State<Float>): Float = animatedIconRotation.value

/**
 * The modulo keeps the angle within 0..270 in 90-degree steps; for example, 270 + 90 = 360 wraps
 * to 0.
 */
internal fun rotateClockwise(rotationDegrees: MutableIntState) { rotationDegrees.intValue = (rotationDegrees.intValue + 90) % 360 }
/**
 * Reading the State here, inside the graphics-layer block, means each animation frame only redraws
 * the layer and does not recompose the screen.
 */
internal fun applyIconRotation(animatedIconRotation: State<Float>, graphicsLayer: GraphicsLayerScope) { graphicsLayer.rotationZ = animatedIconRotationValue(animatedIconRotation) }
internal fun toggleFlipHorizontal(flipHorizontal: MutableState<Boolean>) { flipHorizontal.value = !flipHorizontal.value }
private fun animatedFlipScaleXValue(animatedFlipScaleX: State<Float>): Float = animatedFlipScaleX.value

/**
 * A negative scaleX mirrors the content around the layer's transform origin, which is the centre
 * by default.
 */
internal fun applyFlipScaleX(animatedFlipScaleX: State<Float>, graphicsLayer: GraphicsLayerScope) { graphicsLayer.scaleX = animatedFlipScaleXValue(animatedFlipScaleX) }
/**
 * This returns Compose's packed ULong colour value, not an ARGB Int, so it can't be passed where
 * an Int colour is expected.
 */
private fun flipTintValue(flipTint: State<Color>): ULong = flipTint.value.value

private fun chipBackgroundValue(chipBg: State<Color>): ULong = chipBg.value.value

private fun chipTextValue(chipText: State<Color>): ULong = chipText.value.value

internal fun selectFilter(preset: PhotoFilterPreset, selectedFilter: MutableState<PhotoFilterPreset>) { selectedFilter.value = preset }
internal fun updateOverlayText(overlayText: MutableState<String>, text: String) { overlayText.value = text }
private fun swatchScaleValue(swatchScale: State<Float>): Float = swatchScale.value

/**
 * The same value goes to both axes so the swatch scales uniformly.
 */
internal fun applySwatchScale(swatchScale: State<Float>, graphicsLayer: GraphicsLayerScope) { graphicsLayer.scaleX = swatchScaleValue(swatchScale); graphicsLayer.scaleY = swatchScaleValue(swatchScale) }
internal fun selectOverlayColor(c: Int, overlayTextColor: MutableIntState) { overlayTextColor.intValue = c }
private fun positionBackgroundValue(posBg: State<Color>): ULong = posBg.value.value

private fun positionTextValue(posText: State<Color>): ULong = posText.value.value

/**
 * The index is stored without a range check, so callers must pass a valid position.
 */
internal fun selectOverlayPosition(idx: Int, overlayTextPosition: MutableIntState) { overlayTextPosition.intValue = idx }
/**
 * The scale is stored as given, with no clamping.
 */
internal fun selectOverlayTextScale(overlayTextScale: MutableFloatState, value: Float) { overlayTextScale.floatValue = value }
internal fun selectFiltersTab(activeTab: MutableState<EditorTab>) { activeTab.value = EditorTab.FILTERS }
internal fun selectTransformTab(activeTab: MutableState<EditorTab>) { activeTab.value = EditorTab.TRANSFORM }
internal fun selectTextTab(activeTab: MutableState<EditorTab>) { activeTab.value = EditorTab.TEXT }

@Composable
private fun EditorTabItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val itemColor by androidx.compose.animation.animateColorAsState(
        targetValue = if (selected) CyberCyan else Color(0xFF94A3B8),
        animationSpec = androidx.compose.animation.core.tween(180),
        label = "editor_tab_color"
    )
    // Shrinking the indicator to 0 dp hides it, while its 2.5 dp row stays in the layout, so the
    // label doesn't shift when the selection changes.
    val indicatorWidth by androidx.compose.animation.core.animateDpAsState(
        targetValue = if (selected) 24.dp else 0.dp,
        animationSpec = AppMotion.quickDpSpring,
        label = "editor_tab_indicator"
    )
    // The padding comes after clip and bounceClick, so the padded area is part of the clickable,
    // clipped region.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .bounceClick(scale = 0.90f, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(20.dp), tint = itemColor)
        Text(text = label, color = itemColor, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, fontFamily = spaceGroteskFamily)
        androidx.compose.foundation.layout.Spacer(Modifier.height(3.dp))
        Box(Modifier.width(indicatorWidth).height(2.5.dp).clip(RoundedCornerShape(2.dp)).background(CyberCyan))
    }
}
