/*
 * Builds the pieces of a full-screen gallery viewer: a row of actions for the current item, a
 * sliding EXIF metadata sheet and a dimming scrim behind it. All three share one
 * MutableState<Boolean>. The EXIF action sets it to true, and tapping the scrim, dismissing the
 * sheet or starting an audit from the sheet set it to false. The sheet and the scrim read it, so
 * they show and hide together. Every per-item callback is wrapped in remember, keyed on the
 * callback and the item, so a new lambda is built only when one of those changes.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.db.InspectionEntity

/**
 * Each button's lambda captures currentItem, so a tap always acts on the item shown when it was
 * last composed. Because currentItem is a remember key, switching items rebuilds the lambdas, and
 * no lambda keeps pointing at the old item. Edit is enabled only when mediaType is exactly
 * "PHOTO"; any other value, including a differently cased one, leaves it disabled. The EXIF button
 * ignores the item entirely and only raises the shared flag.
 */
@Composable
private fun ViewerActions(
    currentItem: InspectionEntity,
    onShare: (InspectionEntity) -> Unit,
    onEdit: (InspectionEntity) -> Unit,
    onDelete: (InspectionEntity) -> Unit,
    onOpenAiAudit: (InspectionEntity) -> Unit,
    showExifSheet: MutableState<Boolean>,
) {
    // SpaceEvenly spreads the five buttons with equal gaps, including at both ends.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── SHARE ──────────────────────────────────────────────────────────
        ViewerGlassAction(
            icon     = Icons.Default.Share,
            label    = "Share",
            onClick  = remember(onShare, currentItem) { { onShare(currentItem) } },
            testTag  = "gallery_share_button",
            tint     = GalleryThemeTokens.iosBlue,
        )

        // ── EDIT ───────────────────────────────────────────────────────────
        ViewerGlassAction(
            icon     = Icons.Default.Edit,
            label    = "Edit",
            onClick  = remember(onEdit, currentItem) { { onEdit(currentItem) } },
            testTag  = "gallery_edit_button",
            enabled  = currentItem.mediaType == "PHOTO",
        )

        // ── EXIF / METADATA ────────────────────────────────────────────────
        ViewerGlassAction(
            icon     = Icons.Default.Info,
            label    = "EXIF",
            onClick  = remember { { showExifSheet.value = true } },
            testTag  = "gallery_exif_action_button",
        )

        // ── AUDIT ──────────────────────────────────────────────────────────
        ViewerGlassAction(
            icon     = Icons.Default.AutoAwesome,
            label    = "Audit",
            onClick  = remember(onOpenAiAudit, currentItem) { { onOpenAiAudit(currentItem) } },
            testTag  = "gallery_audit_button",
        )

        // ── DELETE ─────────────────────────────────────────────────────────
        ViewerGlassAction(
            icon     = Icons.Default.Delete,
            label    = "Delete",
            onClick  = remember(onDelete, currentItem) { { onDelete(currentItem) } },
            testTag  = "gallery_delete_button",
            tint     = GalleryThemeTokens.iosRed,
        )
    }
}

// ── EXIF sheet ────────────────────────────────────────────────────────────

@Composable
private fun ViewerInfoSheet(
    currentItem: InspectionEntity,
    showExifSheet: MutableState<Boolean>,
    onCopyCoordinates: (InspectionEntity) -> Unit,
    editingNoteFor: MutableState<InspectionEntity?>,
    onOpenAiAudit: (InspectionEntity) -> Unit,
) {
    // The sheet slides in from and out to the bottom edge by its own height.
    AnimatedVisibility(
        visible = showExifSheet.value,
        enter   = slideInVertically(initialOffsetY = { it }),
        exit    = slideOutVertically(targetOffsetY = { it }),
    ) {
        // Note editing is signalled by writing the current item into editingNoteFor. This leaves
        // showExifSheet untouched, so the sheet stays visible unless the reader of editingNoteFor
        // closes it.
        ExifMetadataGlassSheet(
            item              = currentItem,
            onDismiss         = remember { { showExifSheet.value = false } },
            onCopyCoordinates = remember(onCopyCoordinates, currentItem) { { onCopyCoordinates(currentItem) } },
            onEditNote        = remember(currentItem) { { editingNoteFor.value = currentItem } },
            onOpenAiAudit = remember(onOpenAiAudit, currentItem) {
                {
                    // Lowering the flag first starts the sheet's slide-out. The audit callback
                    // then runs with the sheet already leaving, so the audit and the open sheet
                    // are never both on screen.
                    showExifSheet.value = false
                    onOpenAiAudit(currentItem)
                }
            },
        )
    }
}

// ── Dismiss scrim ─────────────────────────────────────────────────────────

@Composable
private fun ViewerExifScrim(
    showExifSheet: MutableState<Boolean>,
) {
    // This reads the same flag as the sheet, so the backdrop appears and disappears with it. It
    // uses the default AnimatedVisibility transitions rather than the sheet's vertical slide.
    AnimatedVisibility(visible = showExifSheet.value) {
        // Tapping the dimmed backdrop closes the sheet, without a ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x88050507))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember { { showExifSheet.value = false } },
                ),
        )
    }
}
