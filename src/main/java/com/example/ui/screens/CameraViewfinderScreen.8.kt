package com.example.ui.screens

import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.components.DigitalCompassOverlay
import com.example.ui.components.pressScale
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState

// Camera viewfinder screen helpers: reading animated and stateful values for the
// capture, flash, camera-switch, compass and pro-tools controls, plus their tap
// handlers and overlay composables.
fun closeQuickGallery(viewModel: InspectionViewModel) {
    viewModel.openQuickGallery(false)
}

/**
 * Each read helper returns State.value. Where that read happens decides which scope is subscribed:
 * during composition it recomposes the caller, inside a layer block only that layer redraws.
 */
private fun readPressed(pressedState: State<Boolean>): Boolean {
    val pressed: Boolean = pressedState.value
    return pressed
}

private fun readScale(scaleState: State<Float>): Float {
    val scale: Float = scaleState.value
    return scale
}

private fun readRingColor(ringColorState: State<Color>): Color {
    val ringColor: Color = ringColorState.value
    return ringColor
}

private fun readInnerColor(innerColorState: State<Color>): Color {
    val innerColor: Color = innerColorState.value
    return innerColor
}

private fun readInnerSize(innerSizeState: State<Dp>): Dp {
    val innerSize: Dp = innerSizeState.value
    return innerSize
}

/**
 * The states are passed in rather than their values, so the capture use cases and audio permission
 * are read when the long press fires. The haptic fires before the timer action starts.
 */
fun triggerCaptureOnLongPress(hapticFeedback: HapticFeedback, viewModel: InspectionViewModel, capturePreviewThumb: () -> Unit, captureFullPreviewBitmap: () -> Unit, imageCapture: MutableState<ImageCapture>, videoCapture: MutableState<VideoCapture<Recorder>>, hasAudioPermission: MutableState<Boolean>) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    viewModel.triggerActionWithTimer(
        imageCapture = readImageCapture(imageCapture),
        videoCapture = readVideoCapture(videoCapture),
        hasAudioPermission = readHasAudioPermission(hasAudioPermission),
        onCaptureThumb = capturePreviewThumb,
        onCaptureFullBitmap = captureFullPreviewBitmap
    )
}

private fun readSwitchRotation(switchRotationState: State<Float>): Float {
    val switchRotation: Float = switchRotationState.value
    return switchRotation
}

/**
 * Uses a different haptic type from the LongPress used for capture, so the two actions feel
 * distinct.
 */
fun toggleCameraWithHaptic(hapticFeedback: HapticFeedback, viewModel: InspectionViewModel) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    viewModel.toggleCameraFacing()
}

@Composable
private fun switchCameraIcon(switchRotation: State<Float>) {
    // The rotation is read inside the graphicsLayer block, so each animation frame updates only
    // the layer transform instead of recomposing the icon.
    Icon(
        Icons.Default.Cameraswitch,
        "Switch Camera Front/Back",
        modifier = Modifier
            .size(22.dp)
            .graphicsLayer { rotationZ = readSwitchRotation(switchRotation) },
        tint = Color.White
    )
}

@Composable
private fun proToolsScrim(viewModel: InspectionViewModel) {
    // A tap anywhere on this full-screen scrim collapses the pro tools. Indication is null so no
    // ripple flashes across the whole preview, and the interaction source is remembered so it
    // survives recomposition.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x52000000))
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) { viewModel.collapseProTools() }
            .testTag("pro_tools_dismiss_scrim")
    )
}

private fun readTorchBg(torchBgState: State<Color>): Color {
    val torchBg: Color = torchBgState.value
    return torchBg
}

private fun readTorchBorder(torchBorderState: State<Color>): Color {
    val torchBorder: Color = torchBorderState.value
    return torchBorder
}

private fun readTorchTint(torchTintState: State<Color>): Color {
    val torchTint: Color = torchTintState.value
    return torchTint
}

@Composable
private fun torchToggleButton(torchInteraction: MutableInteractionSource, hapticFeedback: HapticFeedback, viewModel: InspectionViewModel, torchBg: State<Color>, torchBorder: State<Color>, uiState: UiState, torchTint: State<Color>) {
    // The same interaction source feeds pressScale and IconButton, so the shrink to 0.88 follows
    // the button's real press. clip comes before background so the fill is circular, not square.
    IconButton(
        onClick = {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            viewModel.toggleTorch()
        },
        modifier = Modifier
            .pressScale(torchInteraction, scale = 0.88f)
            .size(48.dp)
            .clip(CircleShape)
            .background(readTorchBg(torchBg))
            .border(1.dp, readTorchBorder(torchBorder), CircleShape)
            .testTag("torch_toggle_button"),
        interactionSource = torchInteraction
    ) {
        // Icon and description both follow uiState.isTorchOn, so screen readers hear the current
        // torch state.
        Icon(
            imageVector = if (uiState.isTorchOn) Icons.Default.FlashOn else Icons.Default.FlashOff,
            contentDescription = if (uiState.isTorchOn) "Flashlight On" else "Flashlight Off",
            modifier = Modifier.size(21.dp),
            tint = readTorchTint(torchTint)
        )
    }
}

@Composable
private fun compassOverlay(uiState: UiState) {
    DigitalCompassOverlay(
        azimuthDegrees = uiState.compassAzimuthDegrees,
        cardinal = uiState.compassCardinal,
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 220.dp)
    )
}

private fun readToolsBg(toolsBgState: State<Color>): Color {
    val toolsBg: Color = toolsBgState.value
    return toolsBg
}

private fun readToolsBorder(toolsBorderState: State<Color>): Color {
    val toolsBorder: Color = toolsBorderState.value
    return toolsBorder
}

private fun readToolsTint(toolsTintState: State<Color>): Color {
    val toolsTint: Color = toolsTintState.value
    return toolsTint
}

private fun readToolsRotation(toolsRotationState: State<Float>): Float {
    val toolsRotation: Float = toolsRotationState.value
    return toolsRotation
}

fun toggleProToolsWithHaptic(hapticFeedback: HapticFeedback, viewModel: InspectionViewModel) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    viewModel.toggleProToolsExpanded()
}
