/*
 * Three private composables make up a note editor dialog: a body with the entry's coordinates and
 * a text field, a save button and a dismiss button. They share one MutableState<String> draft
 * passed in by the caller. The text field writes every edit into it, and the save button reads it
 * when clicked and hands it to onSave. Test tags on the input and save button let UI tests find
 * them.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.db.InspectionEntity
import com.example.ui.theme.robotoMonoFamily

// Body of the note editor dialog: the entry's coordinates above a multi-line note field.
@Composable
private fun noteEditorBody(entity: InspectionEntity, draftNote: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = formatShortCoordinates(entity.latitude, entity.longitude),
            color = GalleryThemeTokens.iosBlue,
            fontSize = 11.sp,
            fontFamily = robotoMonoFamily
        )
        Spacer(Modifier.height(10.dp))
        // The field is controlled, so the draft always matches what is shown. It shows at least 3
        // and at most 5 lines, and longer notes scroll inside it.
        OutlinedTextField(
            value = draftNote.value,
            onValueChange = { draftNote.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("gallery_note_input"),
            placeholder = { Text(stringResource(R.string.note_placeholder)) },
            maxLines = 5,
            minLines = 3,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = GalleryThemeTokens.labelPrimary,
                unfocusedTextColor = GalleryThemeTokens.labelPrimary,
                focusedBorderColor = GalleryThemeTokens.iosBlue,
                unfocusedBorderColor = GalleryThemeTokens.glassBorderHighlight,
                cursorColor = GalleryThemeTokens.iosBlue
            )
        )
    }
}

@Composable
private fun noteSaveButton(onSave: (String) -> Unit, draftNote: MutableState<String>) {
    // The draft is read inside the click lambda, so the latest edit is saved rather than the value
    // from when the button was composed.
    Button(
        onClick = { onSave(draftNote.value) },
        modifier = Modifier.testTag("gallery_note_save_button"),
        colors = ButtonDefaults.buttonColors(containerColor = GalleryThemeTokens.iosBlue)
    ) {
        Text(stringResource(R.string.save_label))
    }
}

@Composable
private fun noteDismissButton(onDismiss: () -> Unit) {
    // Dismissing never reads or resets the draft, so any edits stay in the shared state unless the
    // caller clears them.
    TextButton(onClick = onDismiss) {
        Text(stringResource(R.string.dismiss_label))
    }
}
