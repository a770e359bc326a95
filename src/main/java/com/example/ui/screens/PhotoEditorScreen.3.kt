package com.example.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PhotoFilterPreset
import com.example.ui.components.AppMotion
import com.example.ui.components.bounceClick
import com.example.ui.theme.CyberBorder
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily

// Content of each editor tab, shown inside the animated tab switcher.
@Composable
fun PhotoEditorTabContent(
    rotationDegrees: MutableIntState,
    flipHorizontal: MutableState<Boolean>,
    selectedFilter: MutableState<PhotoFilterPreset>,
    overlayText: MutableState<String>,
    overlayTextColor: MutableIntState,
    overlayTextPosition: MutableIntState,
    overlayTextScale: MutableFloatState,
    tab: EditorTab
) {
    // Each tab reads and writes the caller's state holders directly, so edits made here survive
    // switching tabs. The `when` lists every EditorTab, so a new tab fails to compile until it
    // gets a branch.
    when (tab) {
            EditorTab.TRANSFORM -> {
                // Animated visual feedback for Transform tab
                val animatedIconRotation by animateFloatAsState(
                    targetValue = rotationDegrees.intValue.toFloat(),
                    animationSpec = AppMotion.snappySpring,
                    label = "rotate_icon_angle"
                )
                // Animating scaleX from 1 to -1 passes through 0, so the icon looks as if it turns
                // edgewise while it mirrors.
                val animatedFlipScaleX by animateFloatAsState(
                    targetValue = if (flipHorizontal.value) -1f else 1f,
                    animationSpec = AppMotion.snappySpring,
                    label = "flip_icon_scale"
                )
                val animatedFlipContentColor by animateColorAsState(
                    targetValue = if (flipHorizontal.value) CyberCyan else Color.White,
                    animationSpec = tween(180),
                    label = "flip_tint"
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Rotate 90° with subtle interactive bounce
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .bounceClick(scale = 0.90f) {
                                // Rotation stays in 0, 90, 180 or 270. For example, 270 + 90 =
                                // 360, and 360 % 360 wraps back to 0.
                                rotationDegrees.intValue = (rotationDegrees.intValue + 90) % 360
                            }
                            .padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.RotateRight,
                            contentDescription = "Rotate 90°",
                            tint = CyberCyan,
                            modifier = Modifier
                                .size(26.dp)
                                .graphicsLayer {
                                    // The animated angle is read inside the graphicsLayer block,
                                    // so each frame only updates the layer and does not recompose
                                    // the Icon.
                                    rotationZ = animatedIconRotation
                                }
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Rotate 90°",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontFamily = spaceGroteskFamily
                        )
                    }

                    // Flip Horizontal with fluid scale flip and cyan highlight
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .bounceClick(scale = 0.90f) { flipHorizontal.value = !flipHorizontal.value }
                            .padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.Flip,
                            contentDescription = "Flip Horizontal",
                            tint = animatedFlipContentColor,
                            modifier = Modifier
                                .size(26.dp)
                                .graphicsLayer {
                                    // A negative scaleX mirrors the icon around its centre without
                                    // changing its layout size.
                                    scaleX = animatedFlipScaleX
                                }
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Flip",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontFamily = spaceGroteskFamily
                        )
                    }
                }
            }

            // Horizontal scroll lets the chip row extend beyond the screen width as more presets
            // are added.
            EditorTab.FILTERS -> {
                // Animated visual feedback inside filter selection chips
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip's color animations are remembered by call position inside this
                    // loop. The order of entries should stay stable so each animation stays with
                    // its own preset.
                    PhotoFilterPreset.entries.forEach { preset ->
                        val isSelected = selectedFilter.value == preset
                        val animatedChipBg by animateColorAsState(
                            targetValue = if (isSelected) CyberCyan else Color(0xFF1E293B),
                            animationSpec = tween(180),
                            label = "filter_bg"
                        )
                        val animatedChipText by animateColorAsState(
                            targetValue = if (isSelected) CyberDarkBg else Color.White,
                            animationSpec = tween(180),
                            label = "filter_text"
                        )

                        // Clip comes before background, so the fill takes the rounded shape.
                        // Padding comes after bounceClick, so the padded area is part of the touch
                        // target.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(animatedChipBg)
                                .bounceClick(scale = 0.92f) { selectedFilter.value = preset }
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                        ) {
                            Text(
                                preset.label,
                                color = animatedChipText,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = spaceGroteskFamily
                            )
                        }
                    }
                }
            }

            EditorTab.TEXT -> {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Any string is accepted, including an empty one. singleLine keeps the field
                    // one row high.
                    OutlinedTextField(
                        value = overlayText.value,
                        onValueChange = { overlayText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Overlay Text") },
                        placeholder = { Text("Type something...") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = CyberCyan,
                            unfocusedBorderColor = CyberBorder,
                        )
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The swatches are packed ARGB Ints, and each Long literal is narrowed
                        // with toInt(). For example, 0xFFFFFFFF becomes -1. Selection is found by
                        // Int equality, so a stored color outside this list leaves no swatch
                        // highlighted.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Color swatches for the overlay text, the selected one scaled up and outlined
                            for (swatchColor in listOf(
                                0xFFFFFFFF.toInt(),
                                0xFFFFFF00.toInt(),
                                0xFF00FFFF.toInt(),
                                0xFFFF0000.toInt(),
                                0xFF00FF00.toInt()
                            )) {
                                val isSelected = overlayTextColor.intValue == swatchColor
                                // Only the scale is animated. The border width and color below
                                // switch at once when the selection changes.
                                val animatedScale by animateFloatAsState(
                                    targetValue = if (isSelected) 1.18f else 1.0f,
                                    animationSpec = AppMotion.bouncySpring,
                                    label = "swatch_scale"
                                )
                                val animatedBorderWidth = if (isSelected) 2.5.dp else 1.dp
                                val animatedBorderColor = if (isSelected) CyberCyan else Color(
                                    0xFF475569
                                )

                                // graphicsLayer comes before clip and border, so the selected
                                // swatch scales as a whole, border included. Layout still reserves
                                // 26dp. At 1.18 the circle draws at about 30.7dp, spilling about
                                // 2.3dp on each side, which fits inside the 8dp spacing.
                                Box(
                                    modifier = Modifier
                                        .size(26.dp)
                                        .graphicsLayer {
                                            scaleX = animatedScale
                                            scaleY = animatedScale
                                        }
                                        .clip(CircleShape)
                                        .background(Color(swatchColor))
                                        .border(animatedBorderWidth, animatedBorderColor, CircleShape)
                                        .bounceClick(scale = 0.88f) { overlayTextColor.intValue = swatchColor }
                                )
                            }
                        }

                        // Animated Position Chips
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The stored position is the list index: 0 is Top, 1 is Mid and 2 is
                            // Bot. Reordering these labels changes what each stored value means.
                            listOf("Top", "Mid", "Bot").forEachIndexed { idx, label ->
                                val isSelected = overlayTextPosition.intValue == idx
                                // These chips use the same colors as the filter chips, with a
                                // shorter 160ms tween.
                                val animatedChipBg by animateColorAsState(
                                    targetValue = if (isSelected) CyberCyan else Color(0xFF1E293B),
                                    animationSpec = tween(160),
                                    label = "pos_bg"
                                )
                                val animatedChipText by animateColorAsState(
                                    targetValue = if (isSelected) CyberDarkBg else Color.White,
                                    animationSpec = tween(160),
                                    label = "pos_text"
                                )

                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(animatedChipBg)
                                        .bounceClick(scale = 0.90f) {
                                            overlayTextPosition.intValue = idx
                                        }
                                        .padding(horizontal = 8.dp, vertical = 4.dp)
                                ) {
                                    Text(
                                        label,
                                        color = animatedChipText,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = robotoMonoFamily
                                    )
                                }
                            }
                        }
                    }
                    // weight(1f) gives the slider all the width left after the "Size" label.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Size", color = Color(0xFF94A3B8), fontSize = 11.sp)
                        // With no steps set, the slider emits continuous values between 0.7 and
                        // 1.8, and overlayTextScale takes them unchanged.
                        Slider(
                            value = overlayTextScale.floatValue,
                            onValueChange = { overlayTextScale.floatValue = it },
                            modifier = Modifier.weight(1f),
                            valueRange = 0.7f..1.8f,
                            colors = SliderDefaults.colors(
                                thumbColor = CyberCyan,
                                activeTrackColor = CyberCyan
                            )
                        )
                    }
                }
            }
        }
}
