/*
 * Defines the app's colors as top-level Compose Color values built from packed ARGB hex literals.
 * Several names are aliases of others rather than separate values, so changing ProBlueBright also
 * changes CyberCyan.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette
val ProBlue = Color(0xFF2E8BFF)
val ProBlueBright = Color(0xFF4AA3FF)
val ProBlueFill = Color(0x542E8BFF)
val ProGold = Color(0xFFFACC15)
val ProGoldFill = Color(0x2BFACC15)
val GlassHudCardTop = Color(0xAD1D251C)
val GlassHudCardBottom = Color(0xC9111612)
val GlassHudCardBorder = Color(0x47FFFFFF)
/**
 * The drawer gradient reuses the HUD card colors, so the drawer and the cards always match.
 */
val GlassDrawerTop = GlassHudCardTop
val GlassDrawerBottom = GlassHudCardBottom
val GlassBorderStrong = Color(0x85FFFFFF)
val GlassBorderSubtle = Color(0x3DFFFFFF)
val GlassChipBg = Color(0x1AFFFFFF)
val GlassHudDark = Color(0xBF0E1218)
val CyberCyan = ProBlueBright
val CyberCyanDim = Color(0xFF2563EB)
val CyberDarkBg = Color(0xFF07090D)
val CyberSurface = Color(0xFF10141C)
val CyberSurfaceVariant = Color(0xFF171D28)
val CyberCard = Color(0xFF151B25)
val CyberBorder = Color(0xFF283345)
val StatusVerified = Color(0xFF22C55E)
/**
 * StatusWarning follows ProGold.
 */
val StatusWarning = ProGold
val StatusDanger = Color(0xFFFF3D71)
val TextWhite = Color(0xFFF8FAFC)
val TextGray = Color(0xFFA8B3C5)
val TextDarkGray = Color(0xFF64748B)
val OverlayScrim = Color(0xCC0A0E15)
/**
 * Uses the same literal as ProBlueFill but is a separate value, so editing one does not change the
 * other.
 */
val OverlayTranslucent = Color(0x542E8BFF)
