/*
 * Builds the overlay pieces of a full-screen gallery viewer for one InspectionEntity: a header
 * block with the capture time and a place line, and a bottom area with a tappable hint chip above
 * a frosted-glass sheet. The bottom area and the sheet share one MutableState<Boolean>, which the
 * chip only ever sets to true. The share, edit, audit and delete callbacks are not called here;
 * they pass unchanged into frostedGlassSheetContent. The two transition helpers give a vertical
 * slide that starts or ends half the sheet's height below its resting place.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.db.InspectionEntity
import com.example.ui.theme.spaceGroteskFamily

// Date and location lines shown inside the frosted-glass header.
@Composable
private fun BoxScope.frostedGlassContent(currentItem: InspectionEntity) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // maxLines = 1 with an ellipsis keeps the date and the place line to one row each, so long
        // values are cut off rather than wrapped.
        Text(
            text = formatGalleryDateTime(currentItem.timestamp),
            color = GalleryThemeTokens.labelPrimary,
            fontSize = 13.sp,
            fontFamily = spaceGroteskFamily,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Fall back to coordinates while the address is missing or still being resolved.
        val shownAddress = currentItem.address.takeIf { it.isNotBlank() && it != "Locating..." }
        // An address made only of spaces counts as blank. "Locating..." is matched exactly, so any
        // other placeholder text would be shown as if it were a real address.
        val line = shownAddress ?: formatShortCoordinates(currentItem.latitude, currentItem.longitude)
        Text(
            text = line,
            color = GalleryThemeTokens.labelSecondary,
            fontSize = 10.sp,
            fontFamily = com.example.ui.theme.robotoMonoFamily,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * The AnimatedVisibilityScope receiver means this must be called from inside AnimatedVisibility
 * content. The background gradient runs from fully transparent at the top to the given dark color
 * at the bottom. navigationBarsPadding keeps the chip and sheet clear of the system navigation
 * bar.
 */
@Composable
private fun AnimatedVisibilityScope.exifSheetContent(
    showExifSheet: MutableState<Boolean>,
    onShare: (InspectionEntity) -> Unit,
    currentItem: InspectionEntity,
    onEdit: (InspectionEntity) -> Unit,
    onOpenAiAudit: (InspectionEntity) -> Unit,
    onDelete: (InspectionEntity) -> Unit
) {
    // Swipe-up chip + metadata sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color(0xD9050507)
                    )
                )
            )
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The modifier order matters here. clip comes before clickable, so the ripple stays inside
        // the rounded shape. padding comes after clickable, so the padded area is also tappable.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .clickable { openExifSheet(showExifSheet) }
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .testTag("viewer_swipe_up_exif_hint"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The description is left null because the Text beside it already states the action.
            Icon(
                imageVector = Icons.Default.KeyboardArrowUp,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = GalleryThemeTokens.labelSecondary
            )
            Text(
                text = "Swipe up for EXIF & GPS",
                color = GalleryThemeTokens.labelSecondary,
                fontSize = 11.sp,
                fontFamily = spaceGroteskFamily,
                fontWeight = FontWeight.Medium
            )
        }
        // Keeps a fixed gap between the hint chip and the sheet below it.
        Spacer(Modifier.height(6.dp))
        FrostedGlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(30.dp)
        ) {
            // showExifSheet is passed along with the callbacks, so the sheet content reads the
            // same state object that the chip writes.
            frostedGlassSheetContent(
                onShare = onShare,
                currentItem = currentItem,
                onEdit = onEdit,
                onOpenAiAudit = onOpenAiAudit,
                onDelete = onDelete,
                showExifSheet = showExifSheet
            )
        }
    }
}

// Sheet slides in and out from half of its own height.
private fun sheetEnterTransition() =
    slideInVertically { fullHeight -> fullHeight / 2 }

/**
 * Mirrors the enter slide. For example, a 600 px tall sheet finishes its exit 300 px below where
 * it rested, since a positive offset moves it down.
 */
private fun sheetExitTransition() =
    slideOutVertically { fullHeight -> fullHeight / 2 }

/**
 * This helper only opens the sheet and never sets the state back to false. Any composable reading
 * this state recomposes when the value changes.
 */
private fun openExifSheet(showExifSheet: MutableState<Boolean>) {
    showExifSheet.value = true
}
