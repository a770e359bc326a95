/*
 * Resolves what the card shows from ProfileUiState: only a Loaded state supplies a profile, and
 * each field falls back to its sign-in value when missing or blank. The three edit fields are
 * local drafts seeded from those values and reset whenever a different profile arrives, and they
 * leave the card only through onSave. The caller owns expansion, save progress and feedback. The
 * sign-out confirmation is a local flag that gates an AlertDialog, so onSignOut runs only after
 * the user confirms.
 */
package com.example.ui.components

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.R
import com.example.data.model.AuthProviderType
import com.example.ui.theme.StatusDanger
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.viewmodel.ProfileFeedback
import com.example.ui.viewmodel.ProfileUiState

/**
 * The signed-in account in settings: avatar, name, email and sign-in method. Expanded, it edits
 * the name, phone and organisation (saved through [onSave]) and shows the save's feedback; the
 * sign-out button asks for confirmation first. The stored profile wins over the sign-in fallbacks.
 */
@Composable
fun SettingsProfileCard(
    profileState: ProfileUiState,
    fallbackDisplayName: String,
    fallbackEmail: String,
    fallbackPhone: String,
    fallbackPhotoUrl: String,
    fallbackProvider: AuthProviderType?,
    isDarkSurface: Boolean,
    expanded: Boolean,
    isSaving: Boolean,
    feedback: ProfileFeedback?,
    onToggle: () -> Unit,
    onSave: (String, String, String) -> Unit,
    onClearFeedback: () -> Unit,
    onSignOut: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // Every state other than Loaded yields a null profile, so the card then shows only the
    // fallback values.
    val profile = (profileState as? ProfileUiState.Loaded)?.profile
    // ifBlank { null } lets blank stored values fall through as well: a stored displayName of ""
    // or "  " shows fallbackDisplayName.
    val name = profile?.displayName?.ifBlank { null } ?: fallbackDisplayName
    val email = profile?.email?.ifBlank { null } ?: fallbackEmail
    val photoUrl = profile?.photoUrl?.ifBlank { null } ?: fallbackPhotoUrl
    // The provider has no blank check, so it falls back only when providerType is null.
    val provider = profile?.providerType ?: fallbackProvider

    // The drafts are keyed on profile, compared with equals. When the caller delivers a different
    // profile, the fields restart from the stored values and unsaved edits are lost.
    var nameField by remember(profile) { mutableStateOf(name) }
    // Phone uses the same blank-to-fallback rule as the header values.
    var phoneField by remember(profile) { mutableStateOf(profile?.phoneNumber?.ifBlank { null } ?: fallbackPhone) }
    // Organization has no sign-in fallback, so a missing value starts as an empty field.
    var orgField by remember(profile) { mutableStateOf(profile?.organization.orEmpty()) }
    // This flag is not keyed, so a pending confirmation survives profile reloads.
    var confirmSignOut by remember { mutableStateOf(false) }

    // Clip and border use the same 20 dp shape so the outline follows the rounded fill. The border
    // is more opaque on dark surfaces, 0.65 against 0.45.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(cs.surface)
            .border(0.75.dp, cs.outline.copy(alpha = if (isDarkSurface) 0.65f else 0.45f), RoundedCornerShape(20.dp))
            .testTag("settings_profile_card")
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(16.dp)
                .testTag("settings_profile_header"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(46.dp).clip(CircleShape).background(cs.primary.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                // The initial is drawn first and the photo is layered over it in the same Box, so
                // the letter shows whenever no image is painted on top. An empty name gives "?",
                // and a name starting with "m" shows "M".
                Text(
                    text = name.take(1).uppercase().ifEmpty { "?" },
                    color = cs.primary,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = spaceGroteskFamily
                )
                // A blank URL skips the image request entirely, leaving only the initial visible.
                if (photoUrl.isNotBlank()) {
                    AsyncImage(
                        model = photoUrl,
                        contentDescription = "Profile photo",
                        modifier = Modifier.size(46.dp),
                        contentScale = ContentScale.Crop
                    )
                }
            }
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f)) {
                // A blank resolved name shows "Your profile" rather than an empty title.
                Text(
                    text = name.ifBlank { "Your profile" },
                    color = cs.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = spaceGroteskFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Joins only the parts that exist: email plus provider label reads "email ·
                // label", either one alone has no separator, and with neither the line is empty.
                Text(
                    text = listOfNotNull(email.ifBlank { null }, provider?.displayLabel).joinToString(" · "),
                    color = cs.onSurfaceVariant,
                    fontSize = 12.5.sp,
                    fontFamily = spaceGroteskFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // The error text sits outside the expanded section, so it shows even while the card is
        // collapsed, with the header on its fallback values.
        if (profileState is ProfileUiState.Error) {
            Text(
                text = profileState.message,
                modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
                color = StatusDanger,
                fontSize = 12.sp
            )
        }

        if (expanded) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each edit also calls onClearFeedback, so a success or error message from the
                // last save disappears once the user changes a field.
                ProfileField("Full name", nameField, "profile_name_field") { nameField = it; onClearFeedback() }
                ProfileField("Phone number", phoneField, "profile_phone_field") { phoneField = it; onClearFeedback() }
                ProfileField("Organization", orgField, "profile_org_field") { orgField = it; onClearFeedback() }

                if (feedback != null) {
                    Text(
                        text = feedback.message,
                        modifier = Modifier.testTag("profile_feedback_text"),
                        color = if (feedback.isError) StatusDanger else cs.primary,
                        fontSize = 12.5.sp,
                        fontFamily = spaceGroteskFamily
                    )
                }

                // Sends the drafts in the order name, phone, organization. Disabling the button
                // while isSaving blocks a second submit, and the spinner replaces the label
                // meanwhile.
                Button(
                    onClick = { onSave(nameField, phoneField, orgField) },
                    enabled = !isSaving,
                    modifier = Modifier.fillMaxWidth().height(46.dp).testTag("profile_save_button"),
                    shape = RoundedCornerShape(13.dp)
                ) {
                    if (isSaving) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.profile_save_cta), fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
                    }
                }

                // Only raises the confirmation flag; nothing signs out until the dialog's confirm
                // button is pressed.
                TextButton(
                    onClick = { confirmSignOut = true },
                    modifier = Modifier.align(Alignment.CenterHorizontally).testTag("profile_sign_out_button"),
                    content = SettingsProfileCardSingletons.signOutButtonContent
                )
            }
        }
    }

    // The dialog sits after the card's Column rather than inside the expanded section, so
    // collapsing the card leaves an open confirmation in place. Confirm clears the flag before
    // calling onSignOut, while dismissing or cancelling only clears it.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            title = SettingsProfileCardSingletons.signOutDialogTitle,
            text = SettingsProfileCardSingletons.signOutDialogText,
            confirmButton = {
                TextButton(
                    onClick = { confirmSignOut = false; onSignOut() },
                    modifier = Modifier.testTag("profile_sign_out_confirm"),
                    content = SettingsProfileCardSingletons.signOutConfirmLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmSignOut = false },
                    content = SettingsProfileCardSingletons.signOutCancelLabel
                )
            }
        )
    }
}

/**
 * Holds no state of its own: the value lives in the caller's draft, and each keystroke is reported
 * through onChange.
 */
@Composable
private fun ProfileField(label: String, value: String, tag: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label, fontFamily = spaceGroteskFamily) },
        singleLine = true
    )
}
