package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.data.model.AppThemeMode

/**
 * Material 3 theme of the app, built from the palette in Color.kt. The dark scheme uses the cyber
 * surfaces; the light scheme keeps Material's light surfaces with the same brand accents.
 */
private val DarkColors = darkColorScheme(
    primary = ProBlueBright,
    onPrimary = Color.White,
    secondary = ProGold,
    onSecondary = CyberDarkBg,
    background = CyberDarkBg,
    onBackground = TextWhite,
    surface = CyberSurface,
    onSurface = TextWhite,
    surfaceVariant = CyberSurfaceVariant,
    onSurfaceVariant = TextGray,
    outline = CyberBorder,
    error = StatusDanger
)

private val LightColors = lightColorScheme(
    primary = ProBlue,
    onPrimary = Color.White,
    secondary = ProGold,
    onSecondary = CyberDarkBg,
    onSurfaceVariant = TextDarkGray,
    error = StatusDanger
)

/**
 * SYSTEM follows the device's dark setting; DARK and LIGHT force their scheme.
 */
@Composable
fun MyApplicationTheme(
    appThemeMode: AppThemeMode = AppThemeMode.SYSTEM,
    content: @Composable () -> Unit
) {
    val dark = when (appThemeMode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
