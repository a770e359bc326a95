/*
 * Builds the expandable settings panels as stateless composables that receive the current value
 * and report a pick through a callback. The enum-backed panels and the help list all feed
 * DropdownOptions, each passing a describe lambda that turns an option into a title and an
 * optional subtitle. That keeps row layout, the check mark and test tags in one place. The
 * language panel draws two LanguageChips rows, one per callback. The stamp editor is the only
 * panel with local state: a draft label that reaches onLabelSaved only when its save button is
 * pressed.
 */
package com.example.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.model.AppLanguage
import com.example.data.model.AppLocalization
import com.example.data.model.AppThemeMode
import com.example.data.model.CameraRotationOption
import com.example.data.model.PhotoQualityOption
import com.example.data.model.ScreenTapAction
import com.example.data.model.VideoQualityOption
import com.example.data.model.VolumeButtonAction
import com.example.ui.theme.spaceGroteskFamily

/**
 * The panels that unfold under the settings rows: one list of choices per setting, the stamp
 * label and logo editor, the language pickers and the help & support actions. Each panel only
 * reports the choice; the settings screen applies it and collapses the row.
 */

@Composable
fun PhotoQualityDropdownContent(
    selectedQuality: PhotoQualityOption,
    onQualitySelected: (PhotoQualityOption) -> Unit
) {
    // Rows follow the declaration order of PhotoQualityOption.entries, and each row's tag uses its
    // index, so reordering the enum changes tags such as photo_quality_option_0.
    DropdownOptions(PhotoQualityOption.entries, selectedQuality, "photo_quality", onQualitySelected) {
        // The subtitle is built from the option's numbers: an option with jpegQuality 90 and
        // maxLongEdgePx 4000 would read "JPEG 90% · 4000 px".
        it.label to "JPEG ${it.jpegQuality}% · ${it.maxLongEdgePx} px"
    }
}

@Composable
fun VideoQualityDropdownContent(
    selectedQuality: VideoQualityOption,
    onQualitySelected: (VideoQualityOption) -> Unit
) {
    DropdownOptions(VideoQualityOption.entries, selectedQuality, "video_quality", onQualitySelected) {
        it.label to it.subtitle
    }
}

@Composable
fun AppearanceDropdownContent(
    selectedMode: AppThemeMode,
    onModeSelected: (AppThemeMode) -> Unit
) {
    DropdownOptions(AppThemeMode.entries, selectedMode, "appearance", onModeSelected) {
        // A null subtitle makes DropdownOptions draw only the title, so these rows stay one line
        // at the 48 dp minimum height.
        it.label to null
    }
}

@Composable
fun VolumeButtonActionDropdownContent(
    selectedAction: VolumeButtonAction,
    onActionSelected: (VolumeButtonAction) -> Unit
) {
    DropdownOptions(VolumeButtonAction.entries, selectedAction, "volume_action", onActionSelected) {
        it.label to null
    }
}

@Composable
fun ScreenTapActionDropdownContent(
    selectedAction: ScreenTapAction,
    onActionSelected: (ScreenTapAction) -> Unit
) {
    DropdownOptions(ScreenTapAction.entries, selectedAction, "screen_tap", onActionSelected) {
        it.label to null
    }
}

@Composable
fun CameraRotationDropdownContent(
    selectedRotation: CameraRotationOption,
    onRotationSelected: (CameraRotationOption) -> Unit
) {
    DropdownOptions(CameraRotationOption.entries, selectedRotation, "camera_rotation", onRotationSelected) {
        it.label to null
    }
}

/** The stamp label with its save button, the company logo (upload / remove) and the reset. */
@Composable
fun StampWatermarkDropdownContent(
    currentLabel: String,
    currentLogo: Bitmap?,
    stampLanguage: AppLanguage,
    onLabelSaved: (String) -> Unit,
    onPickLogo: () -> Unit,
    onRemoveLogo: () -> Unit,
    onResetBranding: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // The draft is keyed on currentLabel, so typing survives recomposition while that value stays
    // the same. Once the caller passes a new label, after a save or a reset for example, the draft
    // restarts from it and any unsaved text is dropped.
    var label by remember(currentLabel) { mutableStateOf(currentLabel) }
    Column(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 14.dp)) {
        // The placeholder is the label the stamp shows when this one is left as the default.
        OutlinedTextField(
            value = label,
            onValueChange = { label = it },
            modifier = Modifier.fillMaxWidth().testTag("stamp_label_field"),
            label = { Text("Company / camera label", fontFamily = spaceGroteskFamily) },
            placeholder = { Text(AppLocalization.resolveDisplayLabel("", stampLanguage)) },
            singleLine = true
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The circle is clipped before its background and border, so both the fill and the
            // 0.75 dp outline follow the circle.
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape).background(cs.surfaceVariant)
                    .border(0.75.dp, cs.outline, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                if (currentLogo != null) {
                    // ContentScale.Crop fills the whole circle with the logo, cutting off the
                    // edges of non-square bitmaps rather than letterboxing them.
                    Image(
                        bitmap = currentLogo.asImageBitmap(),
                        contentDescription = "Company logo",
                        modifier = Modifier.size(44.dp),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Text("Logo", color = cs.onSurfaceVariant, fontSize = 10.sp)
                }
            }
            Spacer(Modifier.width(8.dp))
            // The panel shows whatever bitmap the caller passes in currentLogo; this button only
            // reports the request through onPickLogo.
            TextButton(onClick = onPickLogo, modifier = Modifier.testTag("stamp_upload_logo")) {
                Text("Upload Logo", fontSize = 12.sp, fontFamily = spaceGroteskFamily)
            }
            // Removal is offered only while a logo is shown, so onRemoveLogo is never triggered
            // from here with nothing to remove.
            if (currentLogo != null) {
                TextButton(
                    onClick = onRemoveLogo,
                    modifier = Modifier.testTag("stamp_remove_logo"),
                    content = SettingsDropdownPanelsSingletons.removeLogoButtonContent
                )
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Reset does not touch the local draft; the field changes only if the caller then
            // passes a different currentLabel.
            TextButton(onClick = onResetBranding, modifier = Modifier.testTag("stamp_reset_branding")) {
                Text("Reset to default", fontSize = 12.sp, fontFamily = spaceGroteskFamily)
            }
            // Sends the draft exactly as typed, including blank or whitespace-only text, because
            // no trimming or checking happens here.
            TextButton(onClick = { onLabelSaved(label) }, modifier = Modifier.testTag("stamp_label_save")) {
                Text(stringResource(R.string.save_label), fontWeight = FontWeight.Bold, fontFamily = spaceGroteskFamily)
            }
        }
    }
}

/** Two chip rows: the language of the app's text and the language of the photo stamp. */
@Composable
fun LanguageDropdownContent(
    appLanguage: AppLanguage,
    stampLanguage: AppLanguage,
    onAppLanguageSelected: (AppLanguage) -> Unit,
    onStampLanguageSelected: (AppLanguage) -> Unit
) {
    // The section titles come from the app language, so choosing a new app language relabels both
    // rows on the next recomposition. The stamp language never affects these titles.
    val strings = AppLocalization.getUiStrings(appLanguage)
    Column(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 14.dp)) {
        LanguageChips(strings.labelLanguage, appLanguage, "app_language", onAppLanguageSelected)
        Spacer(Modifier.height(10.dp))
        // Different tag prefixes keep the two rows' test tags apart, for example
        // app_language_<name> versus stamp_language_<name> for the same language.
        LanguageChips(strings.labelStampLanguage, stampLanguage, "stamp_language", onStampLanguageSelected)
    }
}

@Composable
fun HelpSupportDropdownContent(
    onShowHowToUse: () -> Unit,
    onShowFaq: () -> Unit,
    onShareAppPlayStore: () -> Unit
) {
    // Each help entry pairs a label with its callback, so DropdownOptions can treat them like any
    // other option list. Their order gives the tags help_option_0 to help_option_2.
    val actions = listOf("How to use" to onShowHowToUse, "FAQ" to onShowFaq, "Share indiGPS" to onShareAppPlayStore)
    // With null as the selection no pair ever equals it, so no row gets a check mark, and choosing
    // a row simply runs its paired callback.
    DropdownOptions(actions, null, "help", { it.second() }) { it.first to null }
}

@Composable
private fun LanguageChips(
    title: String,
    selected: AppLanguage,
    tagPrefix: String,
    onSelected: (AppLanguage) -> Unit
) {
    val cs = MaterialTheme.colorScheme
    Text(title, color = cs.onSurfaceVariant, fontSize = 12.sp, fontFamily = spaceGroteskFamily)
    // The row scrolls sideways because all languages sit on one line and may be wider than the
    // panel.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Every AppLanguage entry is offered in declaration order, and the selected one switches
        // to the primary and onPrimary colours.
        AppLanguage.entries.forEach { language ->
            val isSelected = language == selected
            // Modifier order matters here: clipping before background rounds the chip fill, and
            // clickable before padding makes the padded area part of the tap target.
            Text(
                text = language.nativeName,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (isSelected) cs.primary else cs.surfaceVariant)
                    .clickable { onSelected(language) }
                    .padding(horizontal = 12.dp, vertical = 7.dp)
                    .testTag("${tagPrefix}_${language.name}"),
                color = if (isSelected) cs.onPrimary else cs.onSurface,
                fontSize = 13.sp,
                fontFamily = spaceGroteskFamily
            )
        }
    }
}

/** One row per option, a check on the selected one; [describe] gives its title and subtitle. */
@Composable
private fun <T> DropdownOptions(
    options: List<T>,
    selected: T?,
    tagPrefix: String,
    onSelected: (T) -> Unit,
    describe: (T) -> Pair<String, String?>
) {
    val cs = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
        // forEachIndexed supplies the index used in each row's test tag, which ties the tags to
        // list position rather than to the option itself.
        options.forEachIndexed { index, option ->
            val (title, subtitle) = describe(option)
            // The whole row is the tap target with at least 48 dp of height, and a subtitle makes
            // the row grow taller instead of clipping.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable { onSelected(option) }
                    .padding(start = 53.dp, end = 18.dp, top = 8.dp, bottom = 8.dp)
                    .testTag("${tagPrefix}_option_$index"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(title, color = cs.onSurface, fontSize = 14.sp, fontFamily = spaceGroteskFamily)
                    if (subtitle != null) {
                        Text(subtitle, color = cs.onSurfaceVariant, fontSize = 12.sp, fontFamily = spaceGroteskFamily)
                    }
                }
                // Selection is plain equality against selected: in the enum panels it matches
                // exactly one entry, and with a null selection it matches none.
                if (option == selected) {
                    Icon(Icons.Filled.Check, contentDescription = "Selected", tint = cs.primary, modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}
