/*
 * Draws the gallery screen's overlay chrome in Compose: a top header that switches between a
 * browse layout and a selection layout, a bottom action dock for multi-selected items, and a
 * full-screen long-press menu for a single InspectionEntity. None of these composables keep
 * selection state; the caller supplies counts, visibility flags or the chosen entity and gets user
 * actions back through lambda callbacks. Private helpers build the pill buttons, dock items and
 * menu rows on top of FrostedGlassSurface and bounceClick, with colors taken from
 * GalleryThemeTokens. Mode and visibility changes animate with short tween fades, and the dock
 * also slides vertically.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.data.db.InspectionEntity
import com.example.ui.theme.robotoMonoFamily
import com.example.ui.theme.spaceGroteskFamily
import java.io.File

/**
 * Top bar whose layout depends only on isSelectionMode; totalCount and selectedCount decide which
 * buttons appear and what they say. Both the Select and Cancel buttons call onToggleSelectionMode,
 * so the caller has to flip isSelectionMode for the header to switch layouts.
 */
@Composable
fun GalleryFloatingHeader(
    totalCount: Int,
    isSelectionMode: Boolean,
    selectedCount: Int,
    onBack: () -> Unit,
    onToggleSelectionMode: () -> Unit,
    onSelectAllOrClear: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The gradient background comes before statusBarsPadding, so the dark fade also reaches under
    // the status bar while the buttons stay below it. The gradient runs from a nearly opaque dark
    // tone to transparent, so grid content scrolling underneath fades out rather than ending at a
    // hard edge.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xE6050507),
                        Color(0x99050507),
                        Color.Transparent
                    )
                )
            )
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("gallery_floating_header")
    ) {
        // Cross-fades the two layouts whenever isSelectionMode changes: the new layout fades in
        // over 170 ms while the old one fades out over 130 ms. The lambda branches on
        // selectionActive rather than the outer parameter, so each outgoing layout keeps rendering
        // its own state while it fades.
        AnimatedContent(
            targetState = isSelectionMode,
            transitionSpec = {
                fadeIn(animationSpec = tween(170)) togetherWith
                    fadeOut(animationSpec = tween(130))
            },
            label = "gallery_header_mode"
        ) { selectionActive ->
            if (!selectionActive) {
                // Browse layout: back button and title on the left, optional Select pill on the
                // right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) makes the left group take all width the Select pill leaves free,
                    // which pushes the pill to the end and lets a long title ellipsize instead of
                    // overlapping it.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Leaves the gallery through the caller's onBack; the test tag and content
                        // description name the camera as the destination.
                        FrostedCircleIconButton(
                            icon = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back to Camera",
                            onClick = onBack,
                            testTag = "gallery_back_to_camera"
                        )

                        // Fixed 10 dp gap between the back button and the title.
                        Spacer(modifier = Modifier.width(10.dp))

                        // Single-line heading; the slightly negative letter spacing tightens the
                        // 22 sp bold text.
                        Text(
                            text = "Gallery",
                            color = GalleryThemeTokens.labelPrimary,
                            fontFamily = spaceGroteskFamily,
                            fontWeight = FontWeight.Bold,
                            fontSize = 22.sp,
                            letterSpacing = (-0.4).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.testTag("gallery_section_heading")
                        )
                    }

                    // The Select pill is hidden on an empty gallery, so selection mode cannot be
                    // entered when there is nothing to pick.
                    if (totalCount > 0) {
                        // Tapping Select enters selection mode through the same toggle callback
                        // that Cancel uses later.
                        FrostedHeaderPillButton(
                            label = "Select",
                            onClick = onToggleSelectionMode,
                            testTag = "gallery_select_mode_button"
                        )
                    }
                }
            } else {
                // Selection layout: Cancel on the left, a status capsule in the middle and the
                // All/Clear pill on the right, spread apart by SpaceBetween.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Cancel leaves selection mode; whether the current selection is cleared as
                    // well is up to the caller's toggle handler.
                    FrostedHeaderPillButton(
                        label = "Cancel",
                        onClick = onToggleSelectionMode,
                        testTag = "gallery_cancel_select_button"
                    )

                    // Status capsule using the same 22 dp corner radius as the pill buttons, so
                    // the three controls match visually.
                    FrostedGlassSurface(
                        shape = RoundedCornerShape(22.dp)
                    ) {
                        // Stacks the count line above a smaller hint line, both centered.
                        Column(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Shows a prompt when nothing is picked and the count otherwise: 0
                            // gives "Select Items", 3 gives "3 Selected".
                            Text(
                                text = if (selectedCount == 0) "Select Items" else "$selectedCount Selected",
                                color = GalleryThemeTokens.labelPrimary,
                                fontFamily = spaceGroteskFamily,
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp
                            )
                            // Fixed hint text in the secondary label color; it is shown whatever
                            // the selection count.
                            Text(
                                text = "Drag across photos to multi-select",
                                color = GalleryThemeTokens.labelSecondary,
                                fontFamily = spaceGroteskFamily,
                                fontSize = 10.sp
                            )
                        }
                    }

                    // The label reads "Clear" only when every item is selected and the gallery is
                    // not empty: 5 of 5 gives "Clear", 3 of 5 gives "All", and 0 of 0 gives "All".
                    // Both labels call the same onSelectAllOrClear, so the caller has to make the
                    // same count comparison to choose between selecting all and clearing.
                    FrostedHeaderPillButton(
                        label = if (selectedCount == totalCount && totalCount > 0) "Clear" else "All",
                        onClick = onSelectAllOrClear,
                        testTag = "gallery_select_all_button",
                        textColor = GalleryThemeTokens.iosBlue
                    )
                }
            }
        }
    }
}

/**
 * Frosted capsule button used for Select, Cancel and All/Clear; textColor lets the All/Clear pill
 * use the accent blue while the others keep the primary label color.
 */
@Composable
private fun FrostedHeaderPillButton(
    label: String,
    onClick: () -> Unit,
    testTag: String,
    textColor: Color = GalleryThemeTokens.labelPrimary
) {
    // Kept in a local so the same 22 dp shape is passed to the glass surface.
    val shape = RoundedCornerShape(22.dp)
    // defaultMinSize guarantees at least 64 by 44 dp even for short labels such as "All", keeping
    // the tap target usable. bounceClick receives the 0.92 scale and the click handler, and the
    // test tag comes last in the modifier chain.
    FrostedGlassSurface(
        shape = shape,
        modifier = Modifier
            .defaultMinSize(minWidth = 64.dp, minHeight = 44.dp)
            .bounceClick(
                scale = 0.92f,
                onClick = onClick
            )
            .testTag(testTag)
    ) {
        // The padding sits inside the text, so the capsule grows with the label beyond its minimum
        // size.
        Text(
            text = label,
            color = textColor,
            fontFamily = spaceGroteskFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
        )
    }
}

/**
 * Bottom action bar for selection mode. Visibility comes entirely from the visible flag, and the
 * three buttons stay on screen but disabled whenever selectedCount is zero.
 */
@Composable
fun GalleryMultiSelectDock(
    visible: Boolean,
    selectedCount: Int,
    onShareSelected: () -> Unit,
    onCopyCoordinatesSelected: () -> Unit,
    onDeleteSelected: () -> Unit,
    modifier: Modifier = Modifier
) {
    // slideInVertically with the lambda { it } starts the dock one full dock height below its
    // resting place, so it rises into view from the bottom edge. The exit slides it back down by
    // its full height. The slide runs slightly longer than the fade in both directions: 200 versus
    // 180 ms on enter, 160 versus 140 ms on exit.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(animationSpec = tween(200)) { it } +
            fadeIn(animationSpec = tween(180)),
        exit = slideOutVertically(animationSpec = tween(160)) { it } +
            fadeOut(animationSpec = tween(140))
    ) {
        // A single flag drives all three buttons, so Share, Copy Coords and Delete are enabled or
        // disabled together.
        val hasSelection = selectedCount > 0
        // Mirror of the header's backdrop: it fades from transparent to dark toward the bottom,
        // and navigationBarsPadding comes after the background so the gradient also lies behind
        // the navigation bar.
        Box(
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
                .padding(horizontal = 20.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // widthIn(max = 380.dp) before fillMaxWidth makes the bar fill narrow screens but stop
            // at 380 dp on wider ones, where the centered Box keeps it in the middle.
            FrostedGlassSurface(
                shape = RoundedCornerShape(30.dp),
                modifier = Modifier
                    .widthIn(max = 380.dp)
                    .fillMaxWidth()
                    .testTag("gallery_multiselect_action_bar")
            ) {
                // SpaceEvenly gives equal gaps around the three actions whatever the bar's final
                // width is.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Share uses the accent blue while enabled; all three actions turn the
                    // tertiary gray when hasSelection is false.
                    MultiSelectActionItem(
                        icon = Icons.Default.Share,
                        label = "Share",
                        tint = GalleryThemeTokens.iosBlue,
                        enabled = hasSelection,
                        onClick = onShareSelected,
                        testTag = "multiselect_share_button"
                    )

                    // Copy Coords passes no items; the caller's callback has to read the current
                    // selection itself.
                    MultiSelectActionItem(
                        icon = Icons.Default.ContentCopy,
                        label = "Copy Coords",
                        tint = GalleryThemeTokens.labelPrimary,
                        enabled = hasSelection,
                        onClick = onCopyCoordinatesSelected,
                        testTag = "multiselect_copy_coords_button"
                    )

                    // Delete is tinted red and is disabled, like the other two, while nothing is
                    // selected.
                    MultiSelectActionItem(
                        icon = Icons.Default.Delete,
                        label = "Delete",
                        tint = GalleryThemeTokens.iosRed,
                        enabled = hasSelection,
                        onClick = onDeleteSelected,
                        testTag = "multiselect_delete_button"
                    )
                }
            }
        }
    }
}

/**
 * One icon-over-label button in the dock; enabled controls both its tint and whether bounceClick
 * reacts.
 */
@Composable
private fun MultiSelectActionItem(
    icon: ImageVector,
    label: String,
    tint: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    testTag: String
) {
    // Disabled items replace their own tint with the tertiary label color, and the icon and the
    // text both use this resolved value.
    val displayTint = if (enabled) tint else GalleryThemeTokens.labelTertiary
    // Modifier order matters here: the 72 by 48 dp minimum and the 16 dp clip apply to the whole
    // item, and the padding comes after bounceClick, so the padded area around the icon and label
    // is part of the tap target.
    Column(
        modifier = Modifier
            .defaultMinSize(minWidth = 72.dp, minHeight = 48.dp)
            .clip(RoundedCornerShape(16.dp))
            .bounceClick(
                enabled = enabled,
                scale = 0.9f,
                onClick = onClick
            )
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag(testTag),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label is reused as the icon's content description, so the icon and the text below it
        // carry the same wording.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = displayTint
        )
        // 3 dp gap between the 20 dp icon and its 10 sp caption.
        Spacer(modifier = Modifier.height(3.dp))
        // The caption uses the same displayTint as the icon, so a disabled item grays out as a
        // whole.
        Text(
            text = label,
            color = displayTint,
            fontFamily = spaceGroteskFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 10.sp
        )
    }
}

/**
 * Full-screen long-press menu for one entity. A non-null entity shows the menu and null hides it.
 * Each action passes the entity to its callback and then calls onDismiss, so callers only clear
 * the entity in onDismiss.
 */
@Composable
fun GalleryLongPressContextMenu(
    entity: InspectionEntity?,
    onDismiss: () -> Unit,
    onCopyCoordinates: (InspectionEntity) -> Unit,
    onShare: (InspectionEntity) -> Unit,
    onSelectMultiple: (InspectionEntity) -> Unit,
    onEdit: (InspectionEntity) -> Unit,
    onDelete: (InspectionEntity) -> Unit
) {
    // Only the null check drives visibility: the menu fades in over 180 ms and out over 140 ms.
    AnimatedVisibility(
        visible = entity != null,
        enter = fadeIn(animationSpec = tween(180)),
        exit = fadeOut(animationSpec = tween(140))
    ) {
        // The early return gives a non-null item to everything below, so the callbacks and
        // formatters never see a null entity.
        val item = entity ?: return@AnimatedVisibility
        // The Android context is needed to build the Coil ImageRequest for the preview.
        val context = LocalContext.current
        // The source is remembered so it survives recomposition. It is paired with indication =
        // null below, so tapping the backdrop dismisses without a ripple flash.
        val interactionSource = remember { MutableInteractionSource() }

        // Tapping the dimmed backdrop dismisses the menu.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xD9050507))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onDismiss
                )
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 24.dp)
                .testTag("gallery_context_menu_overlay"),
            contentAlignment = Alignment.Center
        ) {
            // Content column capped at 340 dp wide and centered by the backdrop Box; the preview
            // and the action list share this width.
            Column(
                modifier = Modifier
                    .widthIn(max = 340.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // aspectRatio(1.1f) makes the preview slightly wider than tall: at 340 dp wide it
                // is about 309 dp high. Clipping comes first, so both the image and the caption
                // gradient are cut to the 24 dp rounded corners.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.1f)
                        .clip(RoundedCornerShape(24.dp))
                        .border(
                            width = 1.dp,
                            color = GalleryThemeTokens.glassBorderHighlight,
                            shape = RoundedCornerShape(24.dp)
                        )
                        .background(GalleryThemeTokens.elevatedSurface),
                    contentAlignment = Alignment.TopStart
                ) {
                    // If watermarkedPath is blank, no image is requested and the elevatedSurface
                    // background shows through, with the caption still drawn over it.
                    if (item.watermarkedPath.isNotBlank()) {
                        // Loads the watermarked image from a local file with a crossfade; Crop
                        // fills the whole preview box and trims whatever overflows its aspect
                        // ratio.
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(File(item.watermarkedPath))
                                .crossfade(true)
                                .build(),
                            contentDescription = "Context Menu Preview",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }

                    // Bottom-aligned caption strip whose gradient darkens toward the bottom, so
                    // the white and gray text stays readable over bright photos.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(Color.Transparent, Color(0xE6050507))
                                )
                            )
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Date line above a coordinates row, both aligned to the start edge.
                        Column(
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Timestamp text from the shared gallery date formatter, in bold
                            // white.
                            Text(
                                text = formatGalleryDateTime(item.timestamp),
                                color = Color.White,
                                fontFamily = spaceGroteskFamily,
                                fontWeight = FontWeight.Bold,
                                fontSize = 13.sp
                            )
                            // 2 dp gap between the date line and the coordinates row.
                            Spacer(modifier = Modifier.height(2.dp))
                            // Pin icon followed by the coordinates, vertically centered together.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // The pin is decorative: its content description is null because
                                // the coordinates text next to it already carries the meaning.
                                Icon(
                                    imageVector = Icons.Default.LocationOn,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = GalleryThemeTokens.iosBlue
                                )
                                // 4 dp gap between the pin and the coordinates.
                                Spacer(modifier = Modifier.width(4.dp))
                                // Monospaced single-line coordinates that ellipsize rather than
                                // wrap when the width runs out.
                                Text(
                                    text = formatShortCoordinates(item.latitude, item.longitude),
                                    color = GalleryThemeTokens.labelSecondary,
                                    fontFamily = robotoMonoFamily,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }

                // 14 dp gap between the preview card and the action list.
                Spacer(modifier = Modifier.height(14.dp))

                // fillColor and borderColor override the surface's default colors with more opaque
                // ones, so the grid and backdrop hardly show through the list.
                FrostedGlassSurface(
                    shape = RoundedCornerShape(22.dp),
                    fillColor = Color(0xF21D202A),
                    borderColor = Color(0xF213161E),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Full-width column of action rows separated by thin dividers.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Every action follows the same order: its callback runs with the item
                        // first, then onDismiss closes the menu.
                        ContextMenuActionRow(
                            label = "Copy Coordinates",
                            icon = Icons.Default.ContentCopy,
                            tint = GalleryThemeTokens.labelPrimary,
                            onClick = {
                                onCopyCoordinates(item)
                                onDismiss()
                            },
                            testTag = "context_menu_copy_coordinates"
                        )

                        // 0.75 dp divider; the same thickness and color are used between every
                        // pair of rows.
                        HorizontalDivider(
                            thickness = 0.75.dp,
                            color = GalleryThemeTokens.glassBorderSubtle
                        )

                        // Share hands the single item to the caller, unlike the dock's Share,
                        // which works on the whole selection.
                        ContextMenuActionRow(
                            label = "Share",
                            icon = Icons.Default.Share,
                            tint = GalleryThemeTokens.labelPrimary,
                            onClick = {
                                onShare(item)
                                onDismiss()
                            },
                            testTag = "context_menu_share"
                        )

                        // Divider between Share and Select Multiple.
                        HorizontalDivider(
                            thickness = 0.75.dp,
                            color = GalleryThemeTokens.glassBorderSubtle
                        )

                        // Accent-tinted entry that passes the long-pressed item to the caller and
                        // then closes the menu; anything further done with that item is up to the
                        // caller.
                        ContextMenuActionRow(
                            label = "Select Multiple",
                            icon = Icons.Default.CheckCircle,
                            tint = GalleryThemeTokens.iosBlue,
                            onClick = {
                                onSelectMultiple(item)
                                onDismiss()
                            },
                            testTag = "context_menu_select_multiple"
                        )

                        // The comparison is an exact, case-sensitive string match, so Edit Photo
                        // appears only for media types stored as exactly "PHOTO". The divider
                        // lives inside the same branch, so a hidden Edit row leaves no doubled
                        // divider: photos get five rows and four dividers, other media four rows
                        // and three dividers.
                        if (item.mediaType == "PHOTO") {
                            // Divider shown only together with the Edit row.
                            HorizontalDivider(
                                thickness = 0.75.dp,
                                color = GalleryThemeTokens.glassBorderSubtle
                            )

                            // Edit entry, shown only for photos, with the same
                            // callback-then-dismiss order as the other rows.
                            ContextMenuActionRow(
                                label = "Edit Photo",
                                icon = Icons.Default.Edit,
                                tint = GalleryThemeTokens.labelPrimary,
                                onClick = {
                                    onEdit(item)
                                    onDismiss()
                                },
                                testTag = "context_menu_edit"
                            )
                        }

                        // Always present, because Delete always follows either Select Multiple or
                        // Edit Photo.
                        HorizontalDivider(
                            thickness = 0.75.dp,
                            color = GalleryThemeTokens.glassBorderSubtle
                        )

                        // Delete is last and tinted red. The menu closes right after the callback,
                        // so any confirmation step has to be shown by the caller.
                        ContextMenuActionRow(
                            label = "Delete",
                            icon = Icons.Default.Delete,
                            tint = GalleryThemeTokens.iosRed,
                            onClick = {
                                onDelete(item)
                                onDismiss()
                            },
                            testTag = "context_menu_delete"
                        )
                    }
                }
            }
        }
    }
}

/**
 * Full-width menu row with the label at the start and the icon at the end; one tint colors both.
 */
@Composable
private fun ContextMenuActionRow(
    label: String,
    icon: ImageVector,
    tint: Color,
    onClick: () -> Unit,
    testTag: String
) {
    // clickable comes before padding and after the 50 dp minimum height, so the whole padded row
    // responds to taps and shows the default ripple, unlike the ripple-free backdrop.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 50.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 13.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Medium-weight 15 sp label drawn in the row's tint.
        Text(
            text = label,
            color = tint,
            fontFamily = spaceGroteskFamily,
            fontWeight = FontWeight.Medium,
            fontSize = 15.sp
        )
        // The label is reused as the content description, so the trailing icon is described with
        // the same wording as the visible text.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = tint
        )
    }
}
