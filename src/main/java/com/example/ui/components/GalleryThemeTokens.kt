/*
 * Defines the fixed color palette that gallery composables share, as one object of Compose Color
 * constants grouped into surfaces, accents and text labels.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color

/** Obsidian Glass presentation tokens for the gallery. */
object GalleryThemeTokens {
    val obsidianBg = Color(0xFF050507)
    val elevatedSurface = Color(0xFF111319)
    /**
     * Glass colors have an alpha byte below FF in their ARGB value, so whatever is drawn beneath
     * them stays partly visible.
     */
    val glassSurfaceTop = Color(0xE01C1F28)
    val glassSurfaceBottom = Color(0xD411131A)
    val glassSheetTop = Color(0xEB1A1D26)
    val glassSheetBottom = Color(0xF20D0F15)
    val glassBorderHighlight = Color(0x2EFFFFFF)
    val glassBorderSubtle = Color(0x18FFFFFF)
    val glassActivePill = Color(0x36FFFFFF)

    val iosBlue = Color(0xFF0A84FF)
    val iosBlueSoft = Color(0x330A84FF)
    val iosRed = Color(0xFFFF453A)
    val iosGreen = Color(0xFF30D158)
    val iosAmber = Color(0xFFFFD60A)

    val labelPrimary = Color(0xFFF5F7FA)
    val labelSecondary = Color(0xFFA0A7B4)
    val labelTertiary = Color(0xFF6B7280)
}
