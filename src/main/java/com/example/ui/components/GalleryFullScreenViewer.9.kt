/*
 * Defines two private composables for a full-screen gallery viewer: a small label-over-value tile
 * set in a monospace font, and a dialog for editing the note text of an InspectionEntity. The
 * dialog keeps its own draft, seeded from customText, and hands it out only through onSave when
 * Save is pressed. Cancel and dismissing outside the dialog call onDismiss and discard the draft.
 * Neither composable changes the entity: the caller saves the text and decides when to hide the
 * dialog.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.db.InspectionEntity
import com.example.ui.theme.robotoMonoFamily

/**
 * Shows a label above its value inside a rounded tile whose width and placement come entirely from
 * the caller's modifier.
 */
@Composable
private fun ExifStatTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    // Clipping comes before the background so the faint translucent white fill gets rounded
    // corners. The padding comes after it, so the inset sits inside the fill rather than around
    // it.
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x14FFFFFF))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = GalleryThemeTokens.labelTertiary,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = robotoMonoFamily,
        )
        Spacer(modifier = Modifier.height(3.dp))
        // The value is held to one line with an ellipsis, so a long value cuts off instead of
        // making the tile taller than its neighbours.
        Text(
            text = value,
            color = GalleryThemeTokens.labelPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = robotoMonoFamily,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// The draft note is reset whenever a different entity is edited.
@Composable
private fun GalleryNoteEditorDialog(
    entity: InspectionEntity,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // Because the key is entity.id, typing survives recomposition. A new customText for the same
    // id does not refresh a draft that is already open.
    var draftNote by remember(entity.id) { mutableStateOf(entity.customText) }
    // Save only passes the current draft to onSave and does not close the dialog, so the caller
    // must remove it after saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            GalleryGlassActionButton(
                text = "Save",
                icon = Icons.Outlined.Save,
                accent = GalleryThemeTokens.iosBlue,
                onClick = {
                    onSave(draftNote)
                },
                modifier = Modifier.width(108.dp),
            )
        },
        dismissButton = {
            GalleryActionButton(
                text = "Cancel",
                icon = Icons.Outlined.Close,
                onClick = onDismiss,
            )
        },
        title = { Text("Edit report narrative") },
        text = {
            OutlinedTextField(
                value = draftNote,
                onValueChange = {
                    draftNote = it
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp, max = 360.dp),
                label = { Text("Current-frame note") },
                minLines = 7,
                colors = glassTextFieldColors(),
            )
        },
        containerColor = Color(0xFF141720),
        titleContentColor = GalleryThemeTokens.labelPrimary,
        textContentColor = GalleryThemeTokens.labelSecondary,
    )
}
