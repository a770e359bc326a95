/*
 * The AI audit report for the open capture (UiState.active*): the photo, the analysis (site
 * category, verification status, scene, detected items, notes) and the telemetry it was taken
 * with. While the analysis runs a dimmed progress overlay covers the report. The actions save the
 * photo to the phone gallery, copy the report, share the capture and go back to the viewfinder.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyberBorder
import com.example.ui.theme.CyberCard
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.StatusVerified
import com.example.ui.theme.StatusWarning
import com.example.ui.theme.TextGray
import com.example.ui.theme.TextWhite
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.UiState

/**
 * Draws every section straight from the UiState passed in and keeps no state of its own beyond the
 * scroll position, so the screen changes only when a new state arrives. Each button forwards to
 * one InspectionViewModel method, and the copy and share actions also pass the Android context
 * read at the top. Photo, analysis and telemetry each render only when their state field is
 * non-null, so a missing piece drops its section instead of showing blanks. The Box stacks the
 * scrolling Column first and the progress overlay second, so the overlay draws over the report
 * while isAnalyzing is true.
 */
@Composable
fun AuditReportScreen(
    viewModel: InspectionViewModel,
    state: UiState,
    modifier: Modifier = Modifier
) {
    // Read once per composition and captured by the copy and share click lambdas, which run later
    // outside composition where LocalContext cannot be read.
    val context = LocalContext.current
    // A short local alias, so each button's content slot reads as pieces.name.
    val pieces = AuditReportScreenSingletons
    val result = state.activeAiResult
    val telemetry = state.activeTelemetry

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(CyberDarkBg)
            .testTag("audit_report_screen")
    ) {
        // The insets are applied before verticalScroll, so the status and navigation bar gaps stay
        // fixed while the 16/8.dp padding after it scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow and the New Capture button below both call resetToViewfinder, so
                // they lead to the same place.
                IconButton(
                    onClick = { viewModel.resetToViewfinder() },
                    modifier = Modifier.testTag("audit_return_button"),
                    content = pieces.returnToCameraIcon
                )
                Text("AI Audit Report", color = TextWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
            }

            // heightIn caps the photo at 360.dp and ContentScale.Fit shrinks it to fit without
            // cropping, so a tall portrait shot is letterboxed rather than filling the screen.
            state.activeWatermarkedBitmap?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Audited photo",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).clip(RoundedCornerShape(16.dp))
                )
            }

            // The analysis card; the status reads green when verified and amber when it needs review.
            result?.let {
                ReportCard {
                    Text(it.siteCategory, color = CyberCyan, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
                    Text(it.verificationStatus, color = if (it.isVerified) StatusVerified else StatusWarning, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(it.sceneDescription, color = TextWhite, fontSize = 13.sp)
                    // An empty detectedItems list leaves just "Detected: " with nothing after it.
                    Text("Detected: " + it.detectedItems.joinToString(", "), color = TextGray, fontSize = 12.sp)
                    Text(it.safetyOrDefectNotes, color = TextWhite, fontSize = 12.sp)
                }
            }

            telemetry?.let {
                ReportCard {
                    Text(it.formattedCoordinates, color = TextWhite, fontSize = 12.sp, fontFamily = robotoMonoFamily)
                    Text(it.formattedDms, color = TextGray, fontSize = 11.sp, fontFamily = robotoMonoFamily)
                    // toInt drops any fraction, so a bearing of 271.8 shows as 271°.
                    Text(it.formattedAltitude + " · " + it.bearingDegrees.toInt() + "° " + it.cardinalDirection, color = TextGray, fontSize = 11.sp, fontFamily = robotoMonoFamily)
                    Text(it.fullAddress, color = TextWhite, fontSize = 12.sp)
                    Text(it.formattedDateTimeUtc, color = TextGray, fontSize = 11.sp, fontFamily = robotoMonoFamily)
                }
            }

            // Both buttons take weight(1f), so they split the row's width equally after the 10.dp
            // gap.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = { viewModel.saveAuditPhoto() },
                    colors = ButtonDefaults.buttonColors(containerColor = CyberCyan),
                    modifier = Modifier.weight(1f).testTag("audit_save_button"),
                    content = pieces.saveButtonContent
                )
                // Outlined so it reads as the secondary action beside the filled cyan save button.
                OutlinedButton(
                    onClick = { viewModel.copyAuditReport(context) },
                    modifier = Modifier.weight(1f).testTag("audit_copy_button"),
                    content = pieces.copyButtonContent
                )
            }
            // When no past inspection has an id equal to activeEntityId, firstOrNull returns null
            // and the share tap does nothing.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Shares the capture through the gallery's share job.
                TextButton(
                    onClick = {
                        state.pastInspections.firstOrNull { it.id == state.activeEntityId }
                            ?.let { viewModel.shareMediaEntity(context, it) }
                    },
                    modifier = Modifier.weight(1f).testTag("audit_share_button"),
                    content = pieces.shareButtonContent
                )
                TextButton(
                    onClick = { viewModel.resetToViewfinder() },
                    modifier = Modifier.weight(1f).testTag("audit_new_capture_button"),
                    content = pieces.newCaptureButtonContent
                )
            }
        }

        // Placed after the Column in the Box, so it draws on top of the report and fades in and
        // out as isAnalyzing changes.
        AnimatedVisibility(
            visible = state.isAnalyzing,
            enter = fadeIn(),
            exit = fadeOut(),
            content = pieces.auditProgressOverlay
        )
    }
}

/** A rounded card on the report's surface colour with a faint border. */
@Composable
private fun ReportCard(content: @Composable () -> Unit) {
    // Clipping before background rounds the fill, the border reuses the same 14.dp shape so its
    // edge matches, and padding comes last so the text sits 14.dp inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(CyberCard)
            .border(1.dp, CyberBorder, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // content is a plain composable rather than a ColumnScope lambda, so its Text children
        // stack in this Column with 6.dp gaps but cannot use Column-only modifiers such as weight.
        content()
    }
}
