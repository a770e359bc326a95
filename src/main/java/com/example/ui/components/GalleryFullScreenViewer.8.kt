/*
 * Renders a frosted-glass bottom sheet with the capture details of one InspectionEntity, in
 * stacked cards: date and file name, camera and format, image stats, GPS and place, a field note,
 * and an optional audit link. ExifMetadataGlassSheet takes GPS, note and audit values straight
 * from the entity. File, camera and optical details come from a nullable MutableState that the
 * caller fills in later, so every field that depends on it has a placeholder until it arrives. The
 * sheet keeps no state of its own. Taps on close, copy, note and audit only call back to the
 * caller. ExifStatTile draws the small label-and-value tiles used by both stat rows.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.db.InspectionEntity
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily
import java.util.Locale

/**
 * Sheet geometry (corner radius, blur, opacity, height bounds) comes from variant, and all content
 * comes from item and exifInfo. Because exifInfo.value is read during composition, the sheet
 * recomposes when the caller sets or replaces that state, and the placeholders give way to real
 * values without any other signal. The four callbacks take no arguments, so the caller must
 * already know which item and which coordinates the sheet is showing.
 */
@Composable
private fun ExifMetadataGlassSheet(
    item: InspectionEntity,
    variant: ExifVariantData,
    exifInfo: MutableState<GalleryExifInfo?>,
    onEditNote: () -> Unit,
    onOpenAiAudit: () -> Unit,
    onCopyCoordinates: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the top corners are rounded, so the sheet sits flush against the bottom edge of the
    // screen.
    val sheetShape = RoundedCornerShape(topStart = variant.cornerRadius.dp, topEnd = variant.cornerRadius.dp)

    // The maximum height is a fraction of the current screen height. For example, a
    // maxHeightFraction of 0.7 on an 800dp-tall screen caps the sheet at 560dp, and anything
    // taller scrolls inside the Column. minHeight keeps the sheet from collapsing while the EXIF
    // cards still hold placeholders.
    FrostedGlassSurface(
        shape = sheetShape,
        border = BorderStroke(0.75.dp, GalleryThemeTokens.glassBorderSubtle),
        blurRadius = variant.blurRadius.dp,
        opacity = variant.opacity,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = variant.minHeight.dp, max = variant.maxHeightFraction * (androidx.compose.ui.platform.LocalConfiguration.current.screenHeightDp.dp))
    ) {
        // navigationBarsPadding sits inside the scroll container, so the last card can scroll
        // clear of the system navigation bar. The padding after verticalScroll insets the scrolled
        // content, not the viewport.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp)
        ) {
            // Drag handle pip
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(42.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(Color(0x55FFFFFF))
            )

            Spacer(Modifier.height(14.dp))

            // Header row — title + file name + dismiss
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the text column all the width left over after the 36dp close
                // button, which is what lets a long file name ellipsize instead of pushing the
                // button off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = formatGalleryDateTime(item.timestamp),
                        color = GalleryThemeTokens.labelPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = spaceGroteskFamily
                    )
                    Spacer(Modifier.height(2.dp))
                    // There are three outcomes. If nothing is loaded yet, "Reading EXIF…" is
                    // shown. If a file name is loaded but blank, the entity id is used instead, so
                    // id 42 gives "Capture #42". Otherwise the file name is shown on one line, cut
                    // with an ellipsis.
                    val exifInfoValue = exifInfo.value
                    Text(
                        text = exifInfoValue?.fileName?.let { if (it.isBlank()) "Capture #${item.id}" else it } ?: "Reading EXIF…",
                        color = GalleryThemeTokens.labelSecondary,
                        fontSize = 11.sp,
                        fontFamily = robotoMonoFamily,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Clipping to CircleShape before clickable keeps the touch ripple inside the
                // circle, and the test tag lets UI tests find the dismiss target.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color(0x26FFFFFF))
                        .clickable { onDismiss() }
                        .testTag("exif_sheet_close_button"),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close EXIF Sheet",
                        tint = GalleryThemeTokens.labelPrimary,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            // Camera + capture stats card
            val exifInfoValue = exifInfo.value
            // This card falls back to a fixed camera name and a "JPEG · GPS" badge when EXIF is
            // not loaded, so the header never shows an empty slot.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0x16FFFFFF))
                    .border(0.75.dp, GalleryThemeTokens.glassBorderSubtle, RoundedCornerShape(18.dp))
                    .padding(14.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = exifInfoValue?.cameraModel ?: "indiGPS Geo Camera",
                        color = GalleryThemeTokens.labelPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = spaceGroteskFamily
                    )
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(GalleryThemeTokens.iosBlueSoft)
                            .border(0.75.dp, GalleryThemeTokens.iosBlue.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        // Media type is an exact string match with "VIDEO", and every other value
                        // is treated as a still image. The video badge uses the entity's own
                        // duration, so it does not wait for EXIF.
                        Text(
                            text = if (item.mediaType == "VIDEO") "MP4 · ${formatGalleryDuration(item.durationSeconds)}" else (exifInfoValue?.mimeLabel ?: "JPEG · GPS"),
                            color = GalleryThemeTokens.iosBlue,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = robotoMonoFamily
                        )
                    }
                }

                Spacer(Modifier.height(10.dp))

                // Stat tile row: resolution + size + duration/MP
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each of the three tiles has weight 1f, so they split the row width evenly
                    // after the two 8dp gaps. A missing EXIF value shows as a dash.
                    ExifStatTile(
                        label = "RESOLUTION",
                        value = exifInfoValue?.resolutionLabel ?: "—",
                        modifier = Modifier.weight(1f)
                    )
                    ExifStatTile(
                        label = "SIZE",
                        value = exifInfoValue?.fileSizeLabel ?: "—",
                        modifier = Modifier.weight(1f)
                    )
                    // Both the label and the data source switch on media type: a video shows its
                    // duration from the entity, and an image shows the megapixel label from EXIF.
                    ExifStatTile(
                        label = if (item.mediaType == "VIDEO") "DURATION" else "SENSOR",
                        value = if (item.mediaType == "VIDEO") formatGalleryDuration(item.durationSeconds) else (exifInfoValue?.megapixelsLabel ?: "—"),
                        modifier = Modifier.weight(1f)
                    )
                }

                // Optical details row
                val opticParts = listOfNotNull(
                    exifInfoValue?.focalLength,
                    exifInfoValue?.aperture,
                    exifInfoValue?.exposureTime,
                    exifInfoValue?.iso
                )
                // listOfNotNull drops absent values. If only aperture and ISO are known, just
                // those two are joined with the spaced dot separator. If all four are null, both
                // the spacer and the line are left out.
                if (opticParts.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = opticParts.joinToString(separator = "   ·   "),
                        color = GalleryThemeTokens.labelSecondary,
                        fontSize = 11.sp,
                        fontFamily = robotoMonoFamily
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // GPS & spatial telemetry card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0x16FFFFFF))
                    .border(0.75.dp, GalleryThemeTokens.glassBorderSubtle, RoundedCornerShape(18.dp))
                    .padding(14.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.LocationOn,
                            contentDescription = null,
                            tint = GalleryThemeTokens.iosBlue,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "GPS & Spatial Telemetry",
                            color = GalleryThemeTokens.labelPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = spaceGroteskFamily
                        )
                    }
                    // The copy chip clips before clickable, so the ripple stays inside the rounded
                    // shape. The callback gets no coordinates, so the caller supplies what is
                    // copied.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(GalleryThemeTokens.iosBlueSoft)
                            .clickable { onCopyCoordinates() }
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                            .testTag("exif_copy_coordinates_button"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.ContentCopy,
                            contentDescription = "Copy Coordinates",
                            tint = GalleryThemeTokens.iosBlue,
                            modifier = Modifier.size(13.dp)
                        )
                        Spacer(Modifier.width(5.dp))
                        Text(
                            text = "Copy",
                            color = GalleryThemeTokens.iosBlue,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = spaceGroteskFamily
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Both coordinate lines come from the entity's latitude and longitude, not from
                // EXIF, so they appear at once: one in short form, one in DMS form via
                // formatDmsCoordinates.
                Text(
                    text = formatShortCoordinates(item.latitude, item.longitude),
                    color = GalleryThemeTokens.labelPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = robotoMonoFamily
                )
                Text(
                    text = formatDmsCoordinates(item.latitude, item.longitude),
                    color = GalleryThemeTokens.labelSecondary,
                    fontSize = 11.sp,
                    fontFamily = robotoMonoFamily
                )
                // The address shows only when it is not blank and not exactly the literal
                // "Locating..." placeholder. Any other spelling of that placeholder would be
                // displayed as if it were an address.
                if (item.address.isNotBlank() && item.address != "Locating...") {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = item.address,
                        color = GalleryThemeTokens.labelPrimary.copy(alpha = 0.88f),
                        fontSize = 12.sp,
                        fontFamily = spaceGroteskFamily,
                        lineHeight = 17.sp
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Locale.US forces a dot as the decimal separator whatever the device locale.
                    // With one decimal place, an altitude of 12.34 renders as "12.3 m".
                    ExifStatTile(
                        label = "ALTITUDE",
                        value = String.format(Locale.US, "%.1f m", item.altitudeMeters),
                        modifier = Modifier.weight(1f)
                    )
                    // Accuracy uses the same one-decimal format with a ± prefix, so 4.96 renders
                    // as "±5.0 m".
                    ExifStatTile(
                        label = "ACCURACY",
                        value = String.format(Locale.US, "±%.1f m", item.accuracyMeters),
                        modifier = Modifier.weight(1f)
                    )
                    // toInt truncates toward zero, so a bearing of 359.9 shows as "359°" followed
                    // by the entity's cardinal direction text.
                    ExifStatTile(
                        label = "HEADING",
                        value = "${item.bearingDegrees.toInt()}° ${item.cardinalDirection}",
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // The note card that follows is one clickable surface: a tap anywhere on it, not only
            // on its action label, calls onEditNote.
            Spacer(Modifier.height(12.dp))

            // Editable field-note / custom text card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0x16FFFFFF))
                    .border(0.75.dp, GalleryThemeTokens.glassBorderSubtle, RoundedCornerShape(18.dp))
                    .clickable { onEditNote() }
                    .padding(14.dp)
                    .testTag("exif_edit_note_card")
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = "Field Note",
                        color = GalleryThemeTokens.labelPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = spaceGroteskFamily
                    )
                    // The action label reads "Edit" only when a custom note exists; otherwise it
                    // invites adding one.
                    Text(
                        text = if (item.customText.isNotBlank()) "Edit" else "+ Add Note",
                        color = GalleryThemeTokens.iosBlue,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = spaceGroteskFamily
                    )
                }
                Spacer(Modifier.height(6.dp))
                // The text falls back in order: custom note, then scene description, then a
                // prompt. It uses the primary colour only for a real custom note, so a scene
                // description or the prompt looks like hint text.
                Text(
                    text = item.customText.ifBlank { item.sceneDescription.ifBlank { "Tap to attach a location or inspection note…" } },
                    color = if (item.customText.isNotBlank()) GalleryThemeTokens.labelPrimary else GalleryThemeTokens.labelSecondary,
                    fontSize = 12.sp,
                    fontFamily = spaceGroteskFamily,
                    lineHeight = 17.sp
                )
            }

            // Open full audit / verification link
            if (item.siteCategory.isNotBlank() || item.verificationStatus.isNotBlank()) {
                // The audit row appears when either the site category or the verification status
                // is non-blank. A blank one of the pair is replaced by its default wording below.
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(GalleryThemeTokens.iosBlueSoft)
                        .border(0.75.dp, GalleryThemeTokens.iosBlue.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                        .clickable { onOpenAiAudit() }
                        .padding(horizontal = 14.dp, vertical = 11.dp)
                        .testTag("exif_open_audit_row"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) on the left group keeps the trailing "Open →" label visible when
                    // the category or status text is long.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                        Icon(
                            imageVector = Icons.Default.Explore,
                            contentDescription = null,
                            tint = GalleryThemeTokens.iosBlue,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(
                                text = item.siteCategory.ifBlank { "Site Audit Ready" },
                                color = GalleryThemeTokens.labelPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = spaceGroteskFamily
                            )
                            Text(
                                text = item.verificationStatus.ifBlank { "Open full AI inspection report" },
                                color = GalleryThemeTokens.labelSecondary,
                                fontSize = 11.sp,
                                fontFamily = spaceGroteskFamily
                            )
                        }
                    }
                    Text(
                        text = "Open →",
                        color = GalleryThemeTokens.iosBlue,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = spaceGroteskFamily
                    )
                }
            }

            // This spacer leaves room at the bottom so the last card does not touch the end of the
            // scroll area.
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * The caller's modifier comes first, so a weight passed from a Row sizes the tile before the clip,
 * background, border and padding are applied. Both lines are limited to one line. The label is cut
 * off plainly while the value ends with an ellipsis, so a long resolution or file size stays
 * inside its tile.
 */
@Composable
private fun ExifStatTile(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x10FFFFFF))
            .border(0.5.dp, GalleryThemeTokens.glassBorderSubtle, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            text = label,
            color = GalleryThemeTokens.labelSecondary,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = spaceGroteskFamily,
            maxLines = 1
        )
        // The value uses the monospaced family, so digits line up between neighbouring tiles.
        Text(
            text = value,
            color = GalleryThemeTokens.labelPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = robotoMonoFamily,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
