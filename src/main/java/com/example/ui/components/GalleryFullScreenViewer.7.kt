/*
 * Helpers for a full-screen gallery viewer. A MutableState holding an InspectionEntity tracks
 * which entity's note is being edited, and null means none. Saving passes the entity's id and the
 * new text to a caller-supplied callback and then clears that state. A small composable draws a
 * labelled icon button that greys out when disabled.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.db.InspectionEntity
import com.example.ui.theme.spaceGroteskFamily

// Closes the note editor by clearing the entity being edited.
private fun dismissNoteEditor(editingNoteFor: MutableState<InspectionEntity?>) {
    // Null is the only "closed" value, so any code reading this state sees no entity being edited.
    editingNoteFor.value = null
}

// Saves the edited note for the target entity, then closes the note editor.
private fun saveNoteAndDismiss(
    onSaveNote: (Long, String) -> Unit,
    target: InspectionEntity,
    editingNoteFor: MutableState<InspectionEntity?>,
    newNote: String
) {
    // The callback runs before the state is cleared; if it throws, the state keeps its entity.
    // Only the id and text go to the callback, so the entity object itself is not changed here.
    onSaveNote(target.id, newNote)
    editingNoteFor.value = null
}

// Icon with a small label underneath; greyed out when disabled.
@Composable
private fun ViewerGlassAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    testTag: String,
    tint: Color = GalleryThemeTokens.labelPrimary,
    enabled: Boolean = true
) {
    // Clip comes before bounceClick and padding after it, so the 54×48 dp minimum area stays
    // rounded and the padding sits inside the region bounceClick wraps.
    Column(
        modifier = Modifier
            .defaultMinSize(minWidth = 54.dp, minHeight = 48.dp)
            .clip(RoundedCornerShape(16.dp))
            .bounceClick(
                enabled,
                0.9f,
                onClick = onClick
            )
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .testTag(testTag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // When disabled, labelTertiary replaces any tint passed in. The label doubles as the
        // icon's accessibility description.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(21.dp),
            tint = if (enabled) tint else GalleryThemeTokens.labelTertiary
        )
        Spacer(modifier = Modifier.height(3.dp))
        // Uses the same enabled check as the icon, so both change colour together.
        Text(
            text = label,
            color = if (enabled) tint else GalleryThemeTokens.labelTertiary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = spaceGroteskFamily
        )
    }
}
