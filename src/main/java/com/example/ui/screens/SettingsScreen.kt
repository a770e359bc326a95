/*
 * Draws the settings page as one scrolling column: a license card, an account profile card, a
 * camera group and a general group of expandable rows, then a footer with a privacy link, version
 * text and a tagline. Three dialogs are drawn outside that column. Current values are read from
 * UiState and localized strings, and each pick calls a setter on InspectionViewModel. A single
 * local expandedOption value makes every row, the profile card included, act like an accordion.
 * Opening one row closes any other, and picking a value, pressing back or opening a dialog sets it
 * back to NONE. Private helpers draw the section headers, bordered group cards, expandable rows
 * and inset dividers.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.BrandingWatermark
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.ScreenRotation
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.data.model.AppLocalization
import com.example.data.model.AuthProviderType
import com.example.ui.components.AppMotion
import com.example.ui.components.HowToUseDialog
import com.example.ui.components.FaqDialog
import com.example.ui.components.PrivacyPolicyDialog
import com.example.ui.components.AppearanceDropdownContent
import com.example.ui.components.CameraRotationDropdownContent
import com.example.ui.components.HelpSupportDropdownContent
import com.example.ui.components.LanguageDropdownContent
import com.example.ui.components.PhotoQualityDropdownContent
import com.example.ui.components.ScreenTapActionDropdownContent
import com.example.ui.components.StampWatermarkDropdownContent
import com.example.ui.components.VideoQualityDropdownContent
import com.example.ui.components.VolumeButtonActionDropdownContent
import com.example.ui.components.SettingsLicenseCard
import com.example.ui.components.SettingsProfileCard
import com.example.ui.theme.spaceGroteskFamily
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InspectionViewModel
import com.example.ui.viewmodel.ProfileFeedback
import com.example.ui.viewmodel.ProfileUiState
import com.example.ui.viewmodel.UiState

/**
 * The camera and general settings come from uiState, while profile data, save state and feedback
 * come in as parameters and go to SettingsProfileCard unchanged. Profile saving and sign-out are
 * left to the caller's callbacks. The defaults let the screen be shown with only viewModel and
 * uiState; in that case it starts in ProfileUiState.Loading with empty fallbacks.
 */
@Composable
fun SettingsScreen(
    viewModel: InspectionViewModel,
    uiState: UiState,
    profileState: ProfileUiState = ProfileUiState.Loading,
    fallbackDisplayName: String = "",
    fallbackEmail: String = "",
    fallbackPhone: String = "",
    fallbackPhotoUrl: String = "",
    fallbackProvider: AuthProviderType? = AuthProviderType.GOOGLE,
    isSavingProfile: Boolean = false,
    profileFeedback: ProfileFeedback? = null,
    onSaveProfile: (displayName: String, phoneDial: String, phoneLocal: String) -> Unit = { _, _, _ -> },
    onClearProfileFeedback: () -> Unit = {},
    onSignOut: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    // The background counts as dark when its relative luminance is under 0.5. For example, a
    // near-black background at 0.05 gives true and white at 1.0 gives false. The flag goes to the
    // cards, which use it to choose border strength.
    val isDarkSurface = colorScheme.background.luminance() < 0.5f

    // The string set is looked up again on every recomposition, so changing the app language in
    // the Language row relabels the screen straight away. The license and account section headers
    // use Android string resources instead.
    val strings = AppLocalization.getUiStrings(uiState.appLanguage)

    // This is needed only by the share action in the help row.
    val context = LocalContext.current

    // Holds which row is open, with NONE meaning all are closed. It uses plain remember, so it
    // survives recomposition but not recreation of the activity.
    var expandedOption by remember { mutableStateOf(ExpandedSettingOption.NONE) }
    // These flags control the dialogs drawn after the Box. They are separate from expandedOption,
    // so a dialog can show while every row is closed.
    var showHowToUse by remember { mutableStateOf(false) }
    var showFaq by remember { mutableStateOf(false) }
    var showPrivacyPolicy by remember { mutableStateOf(false) }

    // Tapping the open row closes it, and tapping any other row switches to it. For example, with
    // PHOTO_QUALITY open, tapping VIDEO_QUALITY opens it and closes photo; tapping VIDEO_QUALITY
    // again gives NONE.
    fun toggleOption(option: ExpandedSettingOption) {
        expandedOption =
            if (expandedOption == option) ExpandedSettingOption.NONE
            else option
    }

    // Back first collapses an open option, otherwise returns to the camera
    BackHandler {
        if (expandedOption != ExpandedSettingOption.NONE) {
            expandedOption = ExpandedSettingOption.NONE
        } else {
            viewModel.navigateTo(AppScreen.VIEWFINDER)
        }
    }

    // Registered once for the screen and launched from the stamp row's pick-logo action. When the
    // picker is cancelled the uri is null, and nothing is uploaded.
    val logoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        uri?.let(viewModel::uploadCompanyLogo)
    }

    // The insets keep content clear of the system bars. TopCenter alignment centres the
    // width-capped column on wide screens.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("settings_screen"),
        contentAlignment = Alignment.TopCenter
    ) {
        // The column is limited to 600dp wide and scrolls. The horizontal padding comes after
        // verticalScroll, so it sits inside the scrolling content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 600.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            Spacer(modifier = Modifier.height(14.dp))

            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = strings.settingsTitle,
                    color = colorScheme.onBackground,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = spaceGroteskFamily,
                    letterSpacing = (-0.7).sp
                )

                // This button navigates back right away, even when a row is open. System back
                // collapses the open row first.
                IconButton(
                    onClick = { viewModel.navigateTo(AppScreen.VIEWFINDER) },
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .testTag("settings_back_button")
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back to camera",
                        modifier = Modifier.size(22.dp),
                        tint = colorScheme.onSurfaceVariant
                    )
                }
            }

            Text(
                text = strings.settingsSubtitle,
                color = colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = spaceGroteskFamily
            )

            Spacer(modifier = Modifier.height(20.dp))

            // License card
            SettingsSectionHeader(text = stringResource(R.string.settings_license_section))

            // Keyed on viewModel, so the same lambda instance reaches SettingsLicenseCard on every
            // recomposition until the view model changes.
            val onOpenPaywall = remember(viewModel) {
                { viewModel.openPaywall() }
            }
            // Shows the pro or free state and the remaining free photo and video counts. Its
            // unlock action opens the paywall through the view model.
            SettingsLicenseCard(
                isProUnlocked = uiState.isProUnlocked,
                unlockedAccount = uiState.unlockedAccount,
                freePhotosRemaining = uiState.freePhotosRemaining,
                freeVideosRemaining = uiState.freeVideosRemaining,
                isDarkSurface = isDarkSurface,
                onUnlockClick = onOpenPaywall
            )

            Spacer(modifier = Modifier.height(24.dp))

            // ACCOUNT
            SettingsSectionHeader(text = stringResource(R.string.settings_account_section))

            // The profile card shares expandedOption under PROFILE. Opening it closes any camera
            // or general row, and the reverse also holds.
            SettingsProfileCard(
                profileState = profileState,
                fallbackDisplayName = fallbackDisplayName,
                fallbackEmail = fallbackEmail,
                fallbackPhone = fallbackPhone,
                fallbackPhotoUrl = fallbackPhotoUrl,
                fallbackProvider = fallbackProvider,
                isDarkSurface = isDarkSurface,
                expanded = expandedOption == ExpandedSettingOption.PROFILE,
                isSaving = isSavingProfile,
                feedback = profileFeedback,
                onToggle = { toggleOption(ExpandedSettingOption.PROFILE) },
                onSave = onSaveProfile,
                onClearFeedback = onClearProfileFeedback,
                onSignOut = onSignOut
            )

            Spacer(modifier = Modifier.height(24.dp))

            // CAMERA
            SettingsSectionHeader(
                text = strings.categoryCamera.uppercase()
            )

            // Each row in this group follows the same pattern. It shows the current value from
            // uiState, and its panel's selection callback calls the matching view model setter and
            // then sets NONE, so the panel closes after a pick.
            SettingsGroupCard(isDarkSurface = isDarkSurface) {
                ExpandableSettingsRow(
                    icon = Icons.Outlined.PhotoCamera,
                    title = strings.labelPhotoQuality,
                    value = uiState.photoQuality.label,
                    expanded = expandedOption == ExpandedSettingOption.PHOTO_QUALITY,
                    onClick = { toggleOption(ExpandedSettingOption.PHOTO_QUALITY) },
                    testTag = "setting_photo_quality"
                ) {
                    // Picking a quality saves it through the view model and closes the row. The
                    // row's value text then shows the new label on the next uiState.
                    PhotoQualityDropdownContent(
                        selectedQuality = uiState.photoQuality,
                        onQualitySelected = { quality ->
                            viewModel.setPhotoQuality(quality)
                            expandedOption = ExpandedSettingOption.NONE
                        }
                    )
                }

                SettingsInsetDivider()

                ExpandableSettingsRow(
                    icon = Icons.Outlined.Videocam,
                    title = strings.labelVideoQuality,
                    value = "${uiState.videoQuality.label} · ${uiState.videoQuality.subtitle}",
                    expanded = expandedOption == ExpandedSettingOption.VIDEO_QUALITY,
                    onClick = { toggleOption(ExpandedSettingOption.VIDEO_QUALITY) },
                    testTag = "setting_video_quality"
                ) {
                    VideoQualityDropdownContent(
                        selectedQuality = uiState.videoQuality,
                        onQualitySelected = { quality ->
                            viewModel.setVideoQuality(quality)
                            expandedOption = ExpandedSettingOption.NONE
                        }
                    )
                }

                SettingsInsetDivider()

                ExpandableSettingsRow(
                    icon = Icons.AutoMirrored.Outlined.VolumeUp,
                    title = strings.labelVolumeKeyAction,
                    value = uiState.volumeButtonAction.label,
                    expanded = expandedOption == ExpandedSettingOption.VOLUME_ACTION,
                    onClick = { toggleOption(ExpandedSettingOption.VOLUME_ACTION) },
                    testTag = "setting_volume_action"
                ) {
                    VolumeButtonActionDropdownContent(
                        selectedAction = uiState.volumeButtonAction,
                        onActionSelected = { action ->
                            viewModel.setVolumeButtonAction(action)
                            expandedOption = ExpandedSettingOption.NONE
                        }
                    )
                }

                SettingsInsetDivider()

                ExpandableSettingsRow(
                    icon = Icons.Outlined.TouchApp,
                    title = strings.labelScreenTapAction,
                    value = uiState.screenTapAction.label,
                    expanded = expandedOption == ExpandedSettingOption.SCREEN_TAP,
                    onClick = { toggleOption(ExpandedSettingOption.SCREEN_TAP) },
                    testTag = "setting_screen_tap"
                ) {
                    ScreenTapActionDropdownContent(
                        selectedAction = uiState.screenTapAction,
                        onActionSelected = { action ->
                            viewModel.setScreenTapAction(action)
                            expandedOption = ExpandedSettingOption.NONE
                        }
                    )
                }

                SettingsInsetDivider()

                // If the custom label is empty or only whitespace, the row shows "Customize". For
                // example, "  " shows as "Customize", while "Site A" shows as is.
                ExpandableSettingsRow(
                    icon = Icons.Outlined.BrandingWatermark,
                    title = "Stamp & watermark",
                    value = uiState.customLabel.ifBlank { "Customize" },
                    expanded = expandedOption == ExpandedSettingOption.STAMP_WATERMARK,
                    onClick = { toggleOption(ExpandedSettingOption.STAMP_WATERMARK) },
                    testTag = "setting_stamp_watermark"
                ) {
                    // Only saving the label closes the panel. Picking, removing or resetting the
                    // logo leaves it open, and a picked image arrives later through
                    // logoPickerLauncher.
                    StampWatermarkDropdownContent(
                        currentLabel = uiState.customLabel,
                        currentLogo = uiState.customLogoBitmap,
                        stampLanguage = uiState.stampLanguage,
                        onLabelSaved = { newLabel ->
                            viewModel.saveSettings(newLabel)
                            expandedOption = ExpandedSettingOption.NONE
                        },
                        onPickLogo = {
                            logoPickerLauncher.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly
                                )
                            )
                        },
                        onRemoveLogo = {
                            viewModel.removeCompanyLogo()
                        },
                        onResetBranding = {
                            viewModel.resetBrandingToDefault()
                        }
                    )
                }

                SettingsInsetDivider()

                ExpandableSettingsRow(
                    icon = Icons.Outlined.ScreenRotation,
                    title = strings.labelCameraRotation,
                    value = uiState.cameraRotation.label,
                    expanded = expandedOption == ExpandedSettingOption.CAMERA_ROTATION,
                    onClick = { toggleOption(ExpandedSettingOption.CAMERA_ROTATION) },
                    testTag = "setting_camera_rotation"
                ) {
                    CameraRotationDropdownContent(
                        selectedRotation = uiState.cameraRotation,
                        onRotationSelected = { rotation ->
                            viewModel.setCameraRotation(rotation)
                            expandedOption = ExpandedSettingOption.NONE
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // GENERAL
            SettingsSectionHeader(
                text = strings.categoryGeneral.uppercase()
            )

            SettingsGroupCard(isDarkSurface = isDarkSurface) {
                // The row shows only the app language's short name, but its panel sets both the
                // app language and the stamp language. Either choice closes the row.
                ExpandableSettingsRow(
                    icon = Icons.Outlined.Language,
                    title = strings.labelLanguage,
                    value = uiState.appLanguage.shortName,
                    expanded = expandedOption == ExpandedSettingOption.LANGUAGE,
                    onClick = { toggleOption(ExpandedSettingOption.LANGUAGE) },
                    testTag = "setting_language"
                ) {
                    LanguageDropdownContent(
                        appLanguage = uiState.appLanguage,
                        stampLanguage = uiState.stampLanguage,
                        onAppLanguageSelected = { language ->
                            viewModel.setAppLanguage(language)
                            expandedOption = ExpandedSettingOption.NONE
                        },
                        onStampLanguageSelected = { language ->
                            viewModel.setStampLanguage(language)
                            expandedOption = ExpandedSettingOption.NONE
                        }
                    )
                }

                SettingsInsetDivider()

                ExpandableSettingsRow(
                    icon = Icons.Outlined.Contrast,
                    title = strings.labelAppTheme,
                    value = uiState.appThemeMode.shortLabel,
                    expanded = expandedOption == ExpandedSettingOption.APPEARANCE,
                    onClick = { toggleOption(ExpandedSettingOption.APPEARANCE) },
                    testTag = "setting_appearance"
                ) {
                    AppearanceDropdownContent(
                        selectedMode = uiState.appThemeMode,
                        onModeSelected = { mode ->
                            viewModel.setAppThemeMode(mode)
                            expandedOption = ExpandedSettingOption.NONE
                        }
                    )
                }

                SettingsInsetDivider()

                // With a null value, the row shows no value text or its spacer, only the title and
                // chevron.
                ExpandableSettingsRow(
                    icon = Icons.AutoMirrored.Outlined.HelpOutline,
                    title = strings.categoryHelpSupport,
                    value = null,
                    expanded = expandedOption == ExpandedSettingOption.HELP_SUPPORT,
                    onClick = { toggleOption(ExpandedSettingOption.HELP_SUPPORT) },
                    testTag = "setting_help_support"
                ) {
                    // Each help action first sets NONE. How-to and FAQ then raise the flags for
                    // the dialogs below, and share hands the Android context to the view model.
                    HelpSupportDropdownContent(
                        onShowHowToUse = {
                            expandedOption = ExpandedSettingOption.NONE
                            showHowToUse = true
                        },
                        onShowFaq = {
                            expandedOption = ExpandedSettingOption.NONE
                            showFaq = true
                        },
                        onShareAppPlayStore = {
                            expandedOption = ExpandedSettingOption.NONE
                            viewModel.shareAppPlayStoreLink(context)
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.weight(1f))
            Spacer(modifier = Modifier.height(20.dp))

            // The footer places the privacy link on the left and the version text on the right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The minimum height of 48dp keeps the touch target usable. The clip comes before
                // clickable, so the press ripple follows the rounded shape.
                Row(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { showPrivacyPolicy = true }
                        .padding(horizontal = 4.dp, vertical = 8.dp)
                        .testTag("privacy_policy_button"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Outlined.VerifiedUser,
                        contentDescription = strings.labelPrivacyLegal,
                        modifier = Modifier.size(16.dp),
                        tint = colorScheme.onSurfaceVariant
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = strings.labelPrivacyLegal,
                        color = colorScheme.onSurfaceVariant,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = spaceGroteskFamily
                    )
                }

                // The localized version label is followed by a fixed number written in the code.
                Text(
                    text = "${strings.labelAppVersion} 1.0",
                    modifier = Modifier.testTag("settings_version_text"),
                    color = colorScheme.onSurfaceVariant,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = spaceGroteskFamily
                )
            }

            // The tagline is a fixed string and is not taken from the localized strings. It is
            // faded to 72% of the muted text colour.
            Text(
                text = "Made in Bharat. Ready for everywhere.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, bottom = 18.dp)
                    .testTag("settings_bharat_tagline"),
                color = colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = spaceGroteskFamily,
                textAlign = TextAlign.Center
            )
        }
    }

    // These dialogs are drawn after the Box in the same composable, so they sit over the page.
    // Each dismiss clears only its own flag.
    if (showHowToUse) {
        HowToUseDialog(
            onDismiss = {
                showHowToUse = false
            }
        )
    }

    if (showFaq) {
        FaqDialog(
            onDismiss = {
                showFaq = false
            }
        )
    }

    if (showPrivacyPolicy) {
            PrivacyPolicyDialog(
                onDismiss = {
                    showPrivacyPolicy = false
                }
            )
        }
}

/**
 * Draws the small, spaced, semibold label above a group. The camera and general callers uppercase
 * their text first, while the resource-based headers are passed as they are.
 */
@Composable
private fun SettingsSectionHeader(text: String) {
    val colorScheme = MaterialTheme.colorScheme

    Text(
        text = text,
        modifier = Modifier.padding(start = 6.dp, bottom = 9.dp),
        color = colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = spaceGroteskFamily,
        letterSpacing = 0.9.sp
    )
}

/**
 * Wraps rows in a full-width surface with rounded corners and a thin outline. The clip comes
 * before the background so the fill follows the 20dp corners, and the border uses the same shape.
 * The border is drawn at 65% outline alpha on dark surfaces and 45% on light ones.
 */
@Composable
private fun SettingsGroupCard(
    isDarkSurface: Boolean,
    content: @Composable () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme

    val borderColor = if (isDarkSurface) {
        colorScheme.outline.copy(alpha = 0.65f)
    } else {
        colorScheme.outline.copy(alpha = 0.45f)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(colorScheme.surface)
            .border(
                width = 0.75.dp,
                color = borderColor,
                shape = RoundedCornerShape(20.dp)
            )
    ) {
        content()
    }
}

/**
 * Draws a tappable header row and, below it, a panel that animates open and closed. The row keeps
 * no open or closed state of its own: expanded comes from the caller, and onClick only reports the
 * tap.
 */
@Composable
private fun ExpandableSettingsRow(
    icon: ImageVector,
    title: String,
    value: String?,
    expanded: Boolean,
    onClick: () -> Unit,
    testTag: String,
    dropdownContent: @Composable () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme

    // The chevron turns a quarter turn, from 0 to 90 degrees, when the row opens, using the shared
    // snappy spring from AppMotion. It turns back when the row closes.
    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        animationSpec = AppMotion.snappySpring,
        label = "settings_chevron_rotation"
    )

    // The icon fades to the primary colour over 160ms while the row is open, and back to the muted
    // colour when it closes.
    val iconTint by animateColorAsState(
        targetValue = if (expanded) {
            colorScheme.primary
        } else {
            colorScheme.onSurfaceVariant
        },
        animationSpec = tween(160),
        label = "settings_icon_tint"
    )

    // Uses the same 160ms fade as the icon tint, so the value text and the icon change colour
    // together.
    val valueTint by animateColorAsState(
        targetValue = if (expanded) {
            colorScheme.primary
        } else {
            colorScheme.onSurfaceVariant
        },
        animationSpec = tween(160),
        label = "settings_value_tint"
    )

    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 18.dp, vertical = 14.dp)
                .testTag(testTag),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(20.dp),
                tint = iconTint
            )

            Spacer(modifier = Modifier.width(15.dp))

            // Because the title is weighted, the value and chevron are measured first. A long
            // title is then cut with an ellipsis on one line rather than pushing them off the row.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colorScheme.onSurface,
                fontSize = 14.5.sp,
                fontWeight = if (expanded) FontWeight.SemiBold else FontWeight.Medium,
                fontFamily = spaceGroteskFamily,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )

            // A null or blank value hides both the value text and the spacer before it, as in the
            // help row.
            if (!value.isNullOrBlank()) {
                Spacer(modifier = Modifier.width(8.dp))

                Text(
                    text = value,
                    color = valueTint,
                    fontSize = 13.5.sp,
                    fontWeight = if (expanded) FontWeight.Medium else FontWeight.Normal,
                    fontFamily = spaceGroteskFamily,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }

            Spacer(modifier = Modifier.width(4.dp))

            // The chevron's spoken label follows the state, for example "Expand Language" when
            // closed.
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = if (expanded) "Collapse $title" else "Expand $title",
                modifier = Modifier
                    .size(18.dp)
                    .graphicsLayer {
                        rotationZ = chevronRotation
                    },
                tint = if (expanded) {
                    colorScheme.primary
                } else {
                    colorScheme.onSurfaceVariant.copy(alpha = 0.65f)
                }
            )
        }

        // On open, the panel grows from the top over 220ms while fading in over 180ms. On close,
        // it fades out in 130ms, faster than the 180ms shrink, so the content is gone before the
        // space finishes closing.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(
                animationSpec = tween(
                    durationMillis = 220,
                    easing = FastOutSlowInEasing
                ),
                expandFrom = Alignment.Top
            ) + fadeIn(
                animationSpec = tween(durationMillis = 180)
            ),
            exit = shrinkVertically(
                animationSpec = tween(
                    durationMillis = 180,
                    easing = FastOutSlowInEasing
                ),
                shrinkTowards = Alignment.Top
            ) + fadeOut(
                animationSpec = tween(durationMillis = 130)
            )
        ) {
            dropdownContent()
        }
    }
}

/**
 * The start inset of 53dp equals the 18dp row padding plus the 20dp icon plus the 15dp spacer.
 * This lines the divider up with the row titles, and the 18dp end inset matches the row's right
 * padding.
 */
@Composable
private fun SettingsInsetDivider() {
    val colorScheme = MaterialTheme.colorScheme

    // The divider uses the same 45% outline alpha as the light-mode group border.
    HorizontalDivider(
        modifier = Modifier.padding(start = 53.dp, end = 18.dp),
        thickness = 0.65.dp,
        color = colorScheme.outline.copy(alpha = 0.45f)
    )
}
