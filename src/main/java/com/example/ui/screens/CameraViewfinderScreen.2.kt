package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.ui.components.bounceClick
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.viewmodel.UiState
import kotlin.math.roundToInt

/**
 * Stores the size in pixels and updates it each time layout changes it.
 */
private fun Modifier.onViewfinderSizeChanged(viewfinderPixelSize: MutableState<IntSize>): Modifier = onSizeChanged {
    viewfinderPixelSize.value = it
}

private fun createPreviewView(
    ctx: Context,
    previewViewRef: MutableState<PreviewView?>,
    cameraProviderRef: MutableState<ProcessCameraProvider?>
): PreviewView =
    PreviewView(ctx).apply {
        // COMPATIBLE renders through a TextureView, which follows view transforms such as the
        // scale and alpha set by graphicsLayer.
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
        previewViewRef.value = this

        val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
        // The listener runs on the main executor, so cameraProviderRef is only written on the main
        // thread. If get() throws, the error is logged and the ref stays null.
        cameraProviderFuture.addListener({
            try {
                cameraProviderRef.value = cameraProviderFuture.get()
            } catch (e: Exception) {
                Log.e("CameraViewfinder", "CameraProvider error: ${e.message}", e)
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

// Flips the preview horizontally when mirroring is on.
private fun Modifier.applyMirrorScale(uiState: UiState): Modifier = graphicsLayer {
    scaleX = if (uiState.isMirrorEnabled) -1f else 1f
}

/**
 * All four permissions are requested in one launch. The result map has one entry per permission.
 */
private fun requestCameraPermissions(permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    permissionLauncher.launch(
        arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
}

// Centers the focus reticle box on the tap position.
private fun Modifier.applyReticleOffset(tap: Offset, halfBox: Float): Modifier = offset {
    // Offset is the box's top-left corner, so subtracting halfBox centers a 2*halfBox box on the
    // tap. For example, a tap at (100, 200) with halfBox 40 gives (60, 160).
    IntOffset(
        (tap.x - halfBox).roundToInt(),
        (tap.y - halfBox).roundToInt()
    )
}

private fun Modifier.applyReticleStyle(
    reticleScale: Animatable<Float, AnimationVector1D>,
    reticleAlpha: Animatable<Float, AnimationVector1D>
): Modifier = graphicsLayer {
    // Scaling uses the layer's default center origin, so the reticle grows and shrinks around the
    // tap point.
    scaleX = reticleScale.value
    scaleY = reticleScale.value
    alpha = reticleAlpha.value
}

/**
 * Reading the value inside the graphicsLayer block updates only the layer on each animation frame,
 * without recomposing.
 */
private fun Modifier.applyShutterFlash(shutterFlashAlpha: Animatable<Float, AnimationVector1D>): Modifier = graphicsLayer {
    alpha = shutterFlashAlpha.value
}

@Composable
private fun AnimatedVisibilityScope.CustomOverlayLabel(
    uiState: UiState,
    showAddTextDialog: MutableState<Boolean>
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xAA0A0E17))
            .border(1.dp, Color(0x4000E5FF), RoundedCornerShape(10.dp))
            .bounceClick(
                scale = 0.95f,
                onClick = {
                    showAddTextDialog.value = true
                }
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Text longer than two lines is cut off.
        Text(
            text = uiState.customOverlayText,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = spaceGroteskFamily,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}
