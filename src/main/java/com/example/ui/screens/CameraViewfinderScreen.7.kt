package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.data.db.InspectionEntity
import com.example.data.model.CaptureMode
import com.example.ui.components.AppMotion
import com.example.ui.components.PopOnChange
import com.example.ui.components.pressScale
import com.example.ui.theme.GlassBorderSubtle
import com.example.ui.theme.ProBlueBright
import com.example.ui.theme.ProGold
import com.example.ui.theme.ProGoldFill
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState

// Content of the capture-controls AnimatedContent inside CameraViewfinderScreen.
// While recording it draws the pause/resume, stop and camera-switch buttons;
// otherwise the gallery thumbnail, the shutter and the camera-switch button.
@Composable
internal fun AnimatedContentScope.animatedCaptureContent(
    uiState: UiState,
    hapticFeedback: HapticFeedback,
    viewModel: InspectionViewModel,
    context: Context,
    capturePreviewThumb: () -> Unit,
    captureFullPreviewBitmap: () -> Bitmap?,
    imageCapture: MutableState<ImageCapture?>,
    videoCapture: MutableState<VideoCapture<Recorder>?>,
    hasAudioPermission: MutableState<Boolean>,
    isRecording: Boolean
) {
    // Only one of the two rows is composed at a time, so anything remembered in one branch, such
    // as interaction sources and animation values, is dropped when recording starts or stops.
    if (isRecording) {
        // CONTROL ZONE: Pause/Resume, Stop and Flip
        val isPaused = uiState.isRecordingPaused
        // The remembered sources are each shared by pressScale and clickable, so the scale reacts
        // to the same presses that trigger the click.
        val pauseInteraction = remember { MutableInteractionSource() }
        val stopInteraction = remember { MutableInteractionSource() }
        val recSwitchInteraction = remember { MutableInteractionSource() }

        // The angle is derived from the facing, 0 for back and 180 for front, so every switch
        // spins the icon half a turn. Because it is not toggled on click, it always matches the
        // current camera.
        val recSwitchRotation by animateFloatAsState(
            targetValue = if (uiState.isBackCamera) 0f else 180f,
            animationSpec = AppMotion.snappySpring,
            label = "rec_camera_switch_spin"
        )

        // The 200ms colour tweens match the 200ms icon cross-fade, so the colours and icon change
        // together.
        val pauseBg by animateColorAsState(
            targetValue = if (isPaused) ProGoldFill else Color(0xFF141820),
            animationSpec = tween(200),
            label = "pause_btn_bg"
        )
        val pauseBorder by animateColorAsState(
            targetValue = if (isPaused) ProGold else Color(0xCCFFFFFF),
            animationSpec = tween(200),
            label = "pause_btn_border"
        )
        val pauseIconTint by animateColorAsState(
            targetValue = if (isPaused) ProGold else Color.White,
            animationSpec = tween(200),
            label = "pause_icon_tint"
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 1. PAUSE / RESUME Button
            Column(
                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The indication is null, so the only press feedback is pressScale on the shared
                // source. Scaling comes before size and clip so the whole clipped circle shrinks
                // to 89%.
                Box(
                    modifier = Modifier
                        .pressScale(pauseInteraction, 0.89f)
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(pauseBg)
                        .border(1.8.dp, pauseBorder, CircleShape)
                        .clickable(
                            interactionSource = pauseInteraction,
                            indication = null,
                            onClick = {
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                viewModel.togglePauseRecording()
                            }
                        )
                        .testTag("video_pause_resume_button"),
                    contentAlignment = Alignment.Center
                ) {
                    // Cycle between Play Triangle & Pause double vertical bars symbols
                    // 200ms cross-fade between Pause/Play states
                    androidx.compose.animation.AnimatedContent(
                        targetState = isPaused,
                        transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(200)) },
                        label = "pause_resume_icon"
                    ) { paused ->
                        androidx.compose.foundation.layout.Box(Modifier.size(24.dp)) {
                            // The icon shows the action a tap performs: Play while paused, Pause
                            // while running.
                            if (paused) {
                                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = pauseIconTint)
                            } else {
                                Icon(Icons.Default.Pause, contentDescription = null, tint = pauseIconTint)
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(if (isPaused) R.string.video_resume_label else R.string.video_pause_label),
                    color = if (isPaused) ProGold else Color(0xFFE2E8F0),
                    fontFamily = robotoMonoFamily,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    letterSpacing = 0.8.sp
                )
            }

            // 2. STOP & SAVE Button
            Column(
                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // This reuses the "shutter_button" tag from the standby row. Since only one row
                // exists at a time, the tag finds Stop while recording and the shutter otherwise.
                Box(
                    modifier = Modifier
                        .pressScale(stopInteraction, 0.89f)
                        .size(60.dp)
                        .clip(CircleShape)
                        .background(Color.Black)
                        .border(2.5.dp, StatusDanger, CircleShape)
                        .clickable(
                            interactionSource = stopInteraction,
                            indication = null,
                            onClick = {
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                viewModel.stopRecording()
                            }
                        )
                        .testTag("shutter_button"),
                    contentAlignment = Alignment.Center
                ) {
                    // Square recording-stop geometry symbol
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(StatusDanger)
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.video_stop_label),
                    color = StatusDanger,
                    fontFamily = robotoMonoFamily,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    letterSpacing = 0.8.sp
                )
            }

            // 3. FLIP / SWITCH CAMERA Button (Allowed during recording!)
            Column(
                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The "switch_camera_button" tag is shared with the standby row. Only the row for
                // the current recording state carries it.
                Box(
                    modifier = Modifier
                        .pressScale(recSwitchInteraction, 0.88f)
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF141820))
                        .border(1.5.dp, Color(0x88FFFFFF), CircleShape)
                        .clickable(
                            interactionSource = recSwitchInteraction,
                            indication = null,
                            onClick = {
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                viewModel.switchCamera()
                            }
                        )
                        .testTag("switch_camera_button"),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Cameraswitch,
                        contentDescription = "Switch Camera While Recording",
                        modifier = Modifier.size(24.dp).graphicsLayer {
                            // Setting the rotation inside the graphicsLayer block reads the
                            // animated value during drawing, so the spin redraws the layer each
                            // frame without recomposing the Icon.
                            rotationZ = recSwitchRotation
                        },
                        tint = Color.White
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.video_flip_label),
                    color = Color(0xFFE2E8F0),
                    fontFamily = robotoMonoFamily,
                    fontWeight = FontWeight.Bold,
                    fontSize = 10.sp,
                    letterSpacing = 0.8.sp
                )
            }
        }
    } else {
        // STANDBY BUTTONS ROW
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 1. Latest thumbnail, popping when a new capture lands
            val pastInspections = uiState.pastInspections
            // The first entry is treated as the latest. On an empty list this is null, and
            // openGallery receives null.
            val latestInspectionAny: InspectionEntity? = pastInspections.firstOrNull()
            // Pending saves are counted so the number rises as soon as the shutter fires, before
            // rows are stored. For example, 3 stored and 1 pending shows 4.
            val galleryCount = pastInspections.size + uiState.pendingSavesCount
            val optimisticGalleryThumb = uiState.optimisticGalleryThumb
            // The pop key pairs the newest id with the shutter counter, so the thumbnail pops on
            // each press even before a saved row arrives. On an empty list the id falls back to
            // 0L, which keeps the key stable.
            PopOnChange(
                Pair(latestInspectionAny?.id ?: 0L, uiState.shutterFlashCount),
                Modifier,
                1.16f
            ) {
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF141820))
                        .clickable { viewModel.openGallery(context, latestInspectionAny) },
                    contentAlignment = Alignment.Center
                ) {
                    // The optimistic bitmap takes priority over the count whenever it is set.
                    if (optimisticGalleryThumb != null) {
                        Image(
                            bitmap = optimisticGalleryThumb.asImageBitmap(),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        Text(
                            text = galleryCount.toString(),
                            color = Color.White,
                            fontFamily = robotoMonoFamily,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp
                        )
                    }
                }
            }

            // 2. CENTER focus pivot
            // Spring-driven shutter press scale
            // animateColorAsState for ring + center fill morph
            val centerInteraction = remember { MutableInteractionSource() }
            // The pressed state is collected from the same source passed to clickable, and it
            // drives the spring scale between 1.0 and 0.89.
            val isCenterPressed by centerInteraction.collectIsPressedAsState()
            val shutterScale by animateFloatAsState(
                targetValue = if (isCenterPressed) 0.89f else 1.0f,
                animationSpec = AppMotion.bouncySpring,
                label = "shutterScale"
            )
            // Video mode turns the ring and the fill red and shrinks the inner disc from 62dp to
            // 58dp, which gives the record-button look.
            val isVideoMode = uiState.captureMode == CaptureMode.VIDEO
            val ringColor by animateColorAsState(
                targetValue = if (isVideoMode) StatusDanger else Color.White,
                animationSpec = tween(220),
                label = "shutterRingColor"
            )
            val innerFill by animateColorAsState(
                targetValue = if (isVideoMode) StatusDanger else Color.White,
                animationSpec = tween(220),
                label = "shutterInnerColor"
            )
            val innerSize by animateDpAsState(
                targetValue = if (isVideoMode) 58.dp else 62.dp,
                animationSpec = AppMotion.quickDpSpring,
                label = "shutterInnerSize"
            )
            // The scale comes before size and clip, so the border and the fill shrink together
            // when pressed. The click is disabled while isCapturing, which blocks a second capture
            // until the first finishes.
            Box(
                modifier = Modifier
                    .scale(shutterScale)
                    .size(76.dp)
                    .clip(CircleShape)
                    .background(Color.Black)
                    .border(2.5.dp, ringColor, CircleShape)
                    .clickable(
                        interactionSource = centerInteraction,
                        indication = null,
                        enabled = !uiState.isCapturing,
                        onClick = {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            capturePreviewThumb()
                            viewModel.onShutterPressed(
                                imageCapture.value,
                                videoCapture.value,
                                hasAudioPermission.value,
                                captureFullPreviewBitmap
                            )
                        }
                    )
                    .testTag("shutter_button"),
                contentAlignment = Alignment.Center
            ) {
                // While capturing, the spinner replaces the inner disc, and its 38dp fits inside
                // the 76dp ring.
                if (uiState.isCapturing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(38.dp),
                        color = ProBlueBright,
                        strokeWidth = 3.dp
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(innerSize)
                            .clip(CircleShape)
                            .background(innerFill)
                    )
                }
            }

            // 3. Rotate Swap camera icon
            // IconButton gives role=Button for TalkBack
            val switchInteraction = remember { MutableInteractionSource() }
            // This is a separate animation from the recording row's. When the branches swap, it
            // starts at its target without spinning, because animateFloatAsState begins at its
            // first target.
            val switchSpin by animateFloatAsState(
                targetValue = if (uiState.isBackCamera) 0f else 180f,
                animationSpec = AppMotion.snappySpring,
                label = "camera_switch_spin"
            )
            // The switchInteraction is handed to IconButton so pressScale sees the presses it
            // handles.
            IconButton(
                onClick = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    viewModel.switchCamera()
                },
                modifier = Modifier
                    .pressScale(switchInteraction, 0.88f)
                    .size(50.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF141820))
                    .border(1.dp, GlassBorderSubtle, CircleShape)
                    .testTag("switch_camera_button"),
                interactionSource = switchInteraction
            ) {
                Icon(
                    imageVector = Icons.Default.Cameraswitch,
                    contentDescription = null,
                    modifier = Modifier.graphicsLayer {
                        // Set in the graphicsLayer block so each animation frame only redraws the
                        // layer instead of recomposing the Icon.
                        rotationZ = switchSpin
                    },
                    tint = Color.White
                )
            }
        }
    }
}
