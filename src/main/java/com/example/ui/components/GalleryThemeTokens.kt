package com.example.ui.components

import androidx.compose.ui.graphics.Color

/** Obsidian Glass presentation tokens for the gallery. */
object GalleryThemeTokens {
    /**
     * Colors are 0xAARRGGBB. Glass and border tokens use alpha below FF, so content behind them
     * shows through.
     */
    val ObsidianBg = Color(0xFF050507)
    val ElevatedSurface = Color(0xFF111319)
    val GlassSurfaceTop = Color(0xE01C1F28)
    val GlassSurfaceBottom = Color(0xD411131A)
    val GlassSheetTop = Color(0xEB1A1D26)
    val GlassSheetBottom = Color(0xF20D0F15)
    val GlassBorderHighlight = Color(0x2EFFFFFF)
    val GlassBorderSubtle = Color(0x18FFFFFF)
    val GlassActivePill = Color(0x36FFFFFF)

    val IosBlue = Color(0xFF0A84FF)
    val IosBlueSoft = Color(0x330A84FF)
    val IosRed = Color(0xFFFF453A)
    val IosGreen = Color(0xFF30D158)
    val IosAmber = Color(0xFFFFD60A)

    val LabelPrimary = Color(0xFFF5F7FA)
    val LabelSecondary = Color(0xFFA0A7B4)
    val LabelTertiary = Color(0xFF6B7280)
}
